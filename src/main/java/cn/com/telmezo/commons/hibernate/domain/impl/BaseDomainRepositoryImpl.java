/*
 * Implements the generic Hibernate repository: entity lookup by id, single-result and list queries
 * in HQL built either from a full statement or from an entity class plus a where clause, bulk
 * updates, and id-based IN lookups. Each query binds its named parameters through setParamPair and
 * then hands the session and query to an optional Callback just before execution. When a
 * QueryParam asks for a total, getPageTotal runs on the shared thread pool in its own stateless
 * session while the main query executes, and the caller blocks on that count before returning.
 * List queries read one row past the page to decide whether a next page exists, and log an error
 * when a result exceeds a size threshold.
 */
package cn.com.telmezo.commons.hibernate.domain.impl;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.Callback;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.hibernate.condition.builder.QLResult;
import cn.com.telmezo.commons.hibernate.domain.AbstractHibernateDomain;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainRepository;
import cn.com.telmezo.commons.hibernate.repository.ToSingleLinkedMapResultTransformer;
import cn.com.telmezo.commons.query.Page;
import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.client.ClientInfo;
import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.internal.FetchingScrollableResultsImpl;
import org.hibernate.internal.ScrollableResultsImpl;
import org.hibernate.metadata.ClassMetadata;

/**
 * Relies on the inherited getSession() and sessionFactory. Most overloads here pass null for the
 * missing QueryParam or Callback and funnel into one four-argument getByHQL, one four-argument
 * findByHQL or the class-based variants.
 */
public class BaseDomainRepositoryImpl extends AbstractHibernateDomain implements BaseDomainRepository {

    /**
     * Shared by all calls on this instance to run count queries in parallel with the main query. A
     * cached pool creates threads on demand and reuses idle ones, so concurrent paged queries do
     * not queue behind each other's counts.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    protected Logger logger = Logger.getLogger(BaseDomainRepositoryImpl.class);

    /**
     * Returns null when no row has the given id, unlike load.
     */
    @Override
    public <T> T get(Class<T> clazz, Serializable id) {
        Session session = this.getSession();
        return session.get(clazz, id);
    }

    /**
     * LockOptions.UPGRADE asks the database for a pessimistic write lock on the row, held until
     * the surrounding transaction ends, so concurrent updaters of the same row wait.
     */
    @Override
    public <T> T getWithLock(Class<T> clazz, Serializable id) {
        Session session = this.getSession();
        return session.get(clazz, id, LockOptions.UPGRADE);
    }

    /**
     * May return an uninitialised proxy without touching the database; a missing row surfaces as
     * an exception only when the proxy is first used.
     */
    @Override
    public <T> T load(Class<T> clazz, Serializable id) {
        Session session = this.getSession();
        return session.load(clazz, id);
    }

    /**
     * A null or empty pair binds nothing. Arrays and collections go through setParameterList so
     * that a clause like in (:ids) expands to one placeholder per element, while any other value
     * is bound as a single parameter.
     */
    protected void setParamPair(Query query, ParamPair paramPair) {
        if (paramPair != null && paramPair.size() > 0) {
            Set<String> keys = paramPair.keySet();
            for (String key : keys) {
                Object value = paramPair.get(key);
                if (value.getClass().isArray()) { //数组类型
                    query.setParameterList(key, (Object[]) value);
                } else if (Collection.class.isAssignableFrom(value.getClass())) { //List,Set
                    query.setParameterList(key, (Collection) value);
                } else {
                    query.setParameter(key, value);
                }
            }
        }
    }

    /**
     * Runs hql expecting at most one row. When a total is needed, the count task is submitted
     * before the main query so the two overlap. The callback runs after paging and parameters are
     * set, so it can still change the query. The count is awaited only after uniqueResult, and an
     * interrupted or failed count is rethrown as SystemException.
     */
    @SuppressWarnings("unchecked")
    public Object getByHQL(String hql, QueryParam queryParam, ParamPair paramPair, Callback callback) {
        Session session = getSession();
        Query query = session.createQuery(hql);
        setParamPair(query, paramPair);

        FutureTask<Integer> futureTask = null;
        if (queryParam != null) {
            if (queryParam.getPage().isPaging()) {
                query.setFirstResult(queryParam.getStart());
                query.setMaxResults(queryParam.getLimit());
            }
            if (queryParam.needTotal()) {
                GetPageTotalCallable<Integer> getPageTotalCallable = new GetPageTotalCallable<Integer>(null, hql, queryParam, paramPair);
                futureTask = new FutureTask<Integer>(getPageTotalCallable);
                executor.submit(futureTask);
            }
        }
        if (callback != null) callback.before(session, query);
        Object result = query.uniqueResult();
        if (futureTask != null) {
            try {
                queryParam.setTotal(futureTask.get());
            } catch (InterruptedException | ExecutionException e) {
                throw new SystemException(e);
            }
        }
        return result;
    }

    /**
     * Unpacks the statement and its parameters from qlResult.
     */
    public Object getByHQL(QLResult qlResult, final Callback callback) {
        return this.getByHQL(qlResult.getQL(), qlResult.getParamPair(), callback);
    }

    public Object getByHQL(String hql, ParamPair paramPair, final Callback callback) {
        return this.getByHQL(hql, null, paramPair, callback);
    }

    public Object getByHQL(QLResult qlResult, QueryParam queryParam) {
        return this.getByHQL(qlResult.getQL(), queryParam, qlResult.getParamPair());
    }

    public Object getByHQL(String hql, QueryParam queryParam, ParamPair paramPair) {
        return this.getByHQL(hql, queryParam, paramPair, null);
    }

    public Object getByHQL(QLResult qlResult) {
        return this.getByHQL(qlResult.getQL(), qlResult.getParamPair());
    }

    public Object getByHQL(String hql, ParamPair paramPair) {
        return this.getByHQL(hql, null, paramPair, null);
    }

    /**
     * Builds the statement as select e from <class name> e, adding where and the clause only when
     * whereCause is non-empty. For example, whereCause e.name = :name yields select e from <class
     * name> e where e.name = :name, so the clause must use the alias e.
     */
    @Override
    public <T> T getByHQL(Class<T> clazz, String whereCause, QueryParam queryParam, ParamPair paramPair, final Callback callback) {
        Session session = this.getSession();
        StringBuilder sb = new StringBuilder(whereCause.length() + 100);
        sb.append("select e from ");
        sb.append(clazz.getName());
        sb.append(" e");
        if (StringUtils.isNotEmpty(whereCause)) {
            sb.append(" where ");
            sb.append(whereCause);
        }
        Query query = session.createQuery(sb.toString());
        setParamPair(query, paramPair);
        if (callback != null) callback.before(session, query);
        return (T) query.uniqueResult();
    }

    @Override
    public <T> T getByHQL(Class<T> clazz, String whereCause, ParamPair paramPair, final Callback callback) {
        return this.getByHQL(clazz, whereCause, null, paramPair, callback);
    }

    @Override
    public <T> T getByHQL(Class<T> clazz, String whereCause, ParamPair paramPair) {
        return this.getByHQL(clazz, whereCause, null, paramPair, null);
    }

    /**
     * Runs an update or delete statement in the current session of sessionFactory. The
     * affected-row count returned by executeUpdate is discarded.
     */
    protected void executeByHQL(String hql, ParamPair paramPair, final Callback callback) {
        Session session = this.sessionFactory.getCurrentSession();
        Query query = session.createQuery(hql);
        setParamPair(query, paramPair);
        if (callback != null) callback.before(session, query);
        query.executeUpdate();
    }

    protected void executeByHQL(String hql, ParamPair paramPair) {
        this.executeByHQL(hql, paramPair, null);
    }

    public List<?> findByHQL(QLResult qlResult, QueryParam queryParam, final Callback callback) {
        return this.findByHQL(qlResult.getQL(), queryParam, qlResult.getParamPair(), callback);
    }

    /**
     * Submits the count task first so it runs while the page query executes. Results are then
     * post-processed in a fixed order: size diagnostics, trimming the extra row, and finally the
     * exact total.
     */
    public List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair, final Callback callback) {
        Session session = this.getSession();
        FutureTask<Integer> futureTask = null;
        if (queryParam !=null && queryParam.needTotal()) {
            GetPageTotalCallable<Integer> getPageTotalCallable = new GetPageTotalCallable<Integer>(null, hql, queryParam, paramPair);
            futureTask = new FutureTask<Integer>(getPageTotalCallable);
            executor.submit(futureTask);
        }

        Query query = session.createQuery(hql);
        setParamPair(query, paramPair);
        Page page = queryParam != null ? queryParam.getPage() : null;
        // For example, start 20 and limit 10 requests 11 rows beginning at row 20.
        if (page != null && page.isPaging()) {
            query.setFirstResult(page.start);
            // 多取一条用于判断是否有下一页
            query.setMaxResults(page.limit + 1);
        }
        if (callback != null) callback.before(session, query);
        List<?> ls = query.list();
        // The size check is diagnostic only. Any exception inside it is logged and swallowed, so
        // it never fails the query.
        try{
            String queryResultThreshold = System.getProperty("queryResultThreshold");
            // An unset or empty queryResultThreshold system property falls back to 500000 rows. A
            // non-numeric value throws inside the try block and is only logged.
            Integer queryResultSize = null != queryResultThreshold && !queryResultThreshold.isEmpty()?Integer.valueOf(queryResultThreshold):500000;
            if( null != ls && ls.size() > queryResultSize ) {
                ClientInfo clientInfo = ClientInfoHolder.get();
                String requestUri = clientInfo.getUri();
                String uri = null != requestUri && !requestUri.isEmpty()?clientInfo.getUri():"";
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String stackTrace = "";
                // Only frames whose class name contains "telmezo" are kept, so the log shows
                // the calling code path.
                for(StackTraceElement stackTraceElement : stackTraceElements){
                    if(stackTraceElement.getClassName().contains("telmezo")) stackTrace += stackTraceElement.getClassName() + " " + stackTraceElement.getMethodName()+" "+stackTraceElement.getLineNumber()+"\r";
                }
                logger.error("查询结果大于"+queryResultSize+" uri:"+ uri +" size: "+ls.size() + " paramPair: " + paramPair.toString() + " ;hql:" +hql + "\r"+stackTrace);
            }
        }catch (Exception e){
            logger.error("检测查询结果数量失败",e);
        }

        // With limit 10 and 11 rows returned, the extra row at index 10 is removed and hasNextPage
        // becomes true. Without a count query, the total is then estimated as 20+10+1 = 31. With 7
        // rows returned, hasNextPage is false and the total is exactly 20+7 = 27.
        if (page != null && page.isPaging()) {
            int size = ls.size();
            if (size > page.limit) {
                ls.remove(page.limit.intValue());
                queryParam.setHasNextPage(true);
                if (!queryParam.needTotal()) {
                    queryParam.setTotal(page.start + page.limit + 1);
                }
            } else {
                queryParam.setHasNextPage(false);
                if (!queryParam.needTotal()) {
                    queryParam.setTotal(page.start + size);
                }
            }
        }
        // Runs after the estimate, so when a count was requested its exact value always replaces
        // the estimate.
        if (futureTask != null) {
            try {
                queryParam.setTotal(futureTask.get());
            } catch (InterruptedException | ExecutionException e) {
                throw new SystemException(e);
            }
        }

        return ls;
    }

    public List<?> findByHQL(QLResult qlResult, QueryParam queryParam) {
        return this.findByHQL(qlResult.getQL(), queryParam, qlResult.getParamPair());
    }

    public List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair) {
        return this.findByHQL(hql, queryParam, paramPair, null);
    }

    /**
     * Builds the same aliased statement as the class-based single-result variant. Paging,
     * next-page detection and totals all come from the string-based findByHQL.
     */
    @Override
    public <T> List<T> findByHQL(Class<T> clazz, String whereCause, QueryParam queryParam, ParamPair paramPair, final Callback callback) {
        StringBuilder sb = new StringBuilder(whereCause.length() + 100);
        sb.append("select e from ");
        sb.append(clazz.getName());
        sb.append(" e");
        if (StringUtils.isNotEmpty(whereCause)) {
            sb.append(" where ");
            sb.append(whereCause);
        }
        return (List<T>) this.findByHQL(sb.toString(), queryParam, paramPair, callback);
    }

    @Override
    public <T> List<T> findByHQL(Class<T> clazz, String whereCause, QueryParam queryParam, ParamPair paramPair) {
        return this.findByHQL(clazz, whereCause, queryParam, paramPair, null);
    }

    /**
     * 获取分页总数：自定义总数语句、按clazz计数、替换select部分或游标滚动
     *
     * @param clazz           可选。不为空时采用<code>select COUNT(*) from clazz e where hqlOrWhereCause</code>
     * @param hqlOrWhereCause 可选。按clazz计数时为where条件，替换select及游标方式时为完整查询语句
     * @param queryParam      自定义总数语句、queryParam.isSql()、ifReplaceSelect()和ifScroll()均取自此参数
     * @param paramPair       可选。确定查询语句中参数对
     */
    protected <T> Integer getPageTotal(Class<T> clazz, String hqlOrWhereCause, QueryParam queryParam, ParamPair paramPair) {
        // Every strategy runs in a freshly opened stateless session, closed in the finally block,
        // so the count stays independent of the caller's session and can run on a pool thread.
        long t1 = System.currentTimeMillis();
        int total = 0;
        StatelessSession statelessSession = null;
        String totalQL = queryParam.getTotalQL();
        String logTotalQL = null;
        try {
            statelessSession = this.sessionFactory.openStatelessSession();
            if (StringUtils.isNotEmpty(totalQL)) { //hql或sql自定义总数查询语句
                // Clearing totalQL means a custom count statement is used once; a later count with
                // the same QueryParam falls through to the other strategies.
                queryParam.setTotalQL(null);
                Query query = null;
                if (queryParam.isSql()) {
                    query = statelessSession.createSQLQuery(totalQL);
                } else {
                    query = statelessSession.createQuery(totalQL);
                }
                setParamPair(query, paramPair);
                logTotalQL = totalQL;
                // A native count comes back as BigInteger, an HQL count as Long.
                total = ((Number) query.uniqueResult()).intValue();
            } else if (clazz != null) {//select COUNT(*) from clazz e where hqlOrWhereCause
                // The count tasks built in this class always pass a null clazz, so they never
                // reach this branch. Without a where clause no alias is added, giving select
                // COUNT(*) from <class name>.
                StringBuilder sb = new StringBuilder(hqlOrWhereCause.length() + 100);
                sb.append("select COUNT(*) from ");
                sb.append(clazz.getName());
                if (StringUtils.isNotEmpty(hqlOrWhereCause)) {
                    sb.append(" e where ");
                    sb.append(hqlOrWhereCause);
                }
                logTotalQL = sb.toString();
                Query query = statelessSession.createQuery(logTotalQL);
                setParamPair(query, paramPair);
                total = Functions.secureCast(Integer.class, query.uniqueResult());
            } else if (queryParam.ifReplaceSelect()) {//根据queryParam的参数自动将select部分替换为select count(*)
                // Takes the first lowercase from, or the first uppercase FROM only when no
                // lowercase one exists. For example, select e from Item e where e.x = :x becomes
                // select count(*) from Item e where e.x = :x.
                int index = hqlOrWhereCause.indexOf("from");
                if (index == -1) index = hqlOrWhereCause.indexOf("FROM");
                if (index == -1) throw new SystemException("找不到from或FROM");
                String countQL = "select count(*) " + (index == 0 ? hqlOrWhereCause : hqlOrWhereCause.substring(index));
                Query query = statelessSession.createQuery(countQL);
                setParamPair(query, paramPair);
                logTotalQL = countQL;
                total = Functions.secureCast(Integer.class, query.uniqueResult());
            } else if (queryParam.ifScroll()) { //根据queryParam的参数滚动游标到最后一行得到总数
                logTotalQL = hqlOrWhereCause;
                Query query = statelessSession.createQuery(hqlOrWhereCause);
                setParamPair(query, paramPair);
                // Scrolls to the last row of the full result instead of counting in the database.
                // getRowNumber gives -1 when there is no current row, which is treated as an empty
                // result; the method then returns 0 before the timing log runs.
                ScrollableResults rs = query.scroll(ScrollMode.SCROLL_SENSITIVE);
                rs.last();
                int rows = rs.getRowNumber();
                if (rows == -1) {
                    return 0;
                } else {
                    // Only FetchingScrollableResultsImpl uses the row number as the count. Every
                    // other implementation adds one, treating the number as zero-based, so a last
                    // row at index 41 gives a total of 42.
                    if (rs instanceof FetchingScrollableResultsImpl) {
                        total = rows;
                    } else if (rs instanceof ScrollableResultsImpl) {
                        total = ++rows;
                    } else {
                        total = ++rows;
                    }
                }
            } else throw new SystemException("未支持的获取总数的方式");
        } finally {
            if (statelessSession != null) {
                statelessSession.close();
            }
        }
        // Logs at info below 100 ms, at warn from 100 ms and at error from 300 ms, and only when
        // that level is enabled. For example, a 250 ms count is logged at warn when warn is
        // enabled, even if info is off.
        long time = System.currentTimeMillis() - t1;
        if (logger.isInfoEnabled()
                || logger.isEnabledFor(Level.WARN) && time >= 100
                || logger.isEnabledFor(Level.ERROR) && time >= 300) {
            StringBuilder msg = new StringBuilder(512);
            msg.append("方法：getPageTotal");
            // The clazz branch adds no mode label.
            if (StringUtils.isNotEmpty(totalQL)) msg.append("查询方式：自定义");
            else if (queryParam.ifScroll()) msg.append("查询方式：游标");
            else if (queryParam.ifReplaceSelect()) msg.append("查询方式：替换");
            msg.append("，QL: ");
            msg.append(logTotalQL);
            msg.append(", 耗时：");
            msg.append(time);
            msg.append("ms，参数：");
            msg.append(String.valueOf(paramPair));
            msg.append("，数量：");
            msg.append(total);
            if (time < 100) logger.info(msg.toString());
            else if (time < 300) logger.warn(msg.toString());
            else logger.error(msg.toString());
        }
        return total;
    }

    /**
     * 根据实体ID数组进行in条件查询
     */
    public <T> List<T> findByIn(Class<T> clazz, QueryParam queryParam, List ids) {
        // A null or empty id list returns an empty list without running any query.
        if (ids == null || ids.size() == 0) return new ArrayList<>(0);
        // The id property name comes from Hibernate's mapping metadata, giving for example id in
        // (:ids). The list is then bound by setParamPair as a parameter list.
        ClassMetadata classMetadata = this.sessionFactory.getClassMetadata(clazz);
        return this.findByHQL(clazz, classMetadata.getIdentifierPropertyName() + " in (:ids)", queryParam, ParamPair.put("ids", ids));
    }

    /**
     * 根据实体ID数组进行in条件查询
     */
    public <K, T> Map<K, T> getByIn(Class<T> clazz, QueryParam queryParam, List<K> ids) {
        // Selects id and entity pairs, and the callback installs
        // ToSingleLinkedMapResultTransformer before uniqueResult runs. The single result is then
        // cast to a Map keyed by K. Paging and totals from queryParam apply as in getByHQL.
        if (ids == null || ids.size() == 0) return new HashMap<>(0);
        ClassMetadata classMetadata = this.sessionFactory.getClassMetadata(clazz);
        StringBuilder sb = new StringBuilder(512);
        sb.append("select e.");
        sb.append(classMetadata.getIdentifierPropertyName());
        sb.append(",e from ");
        sb.append(clazz.getName());
        sb.append(" e where e.");
        sb.append(classMetadata.getIdentifierPropertyName());
        sb.append(" in (:ids)");
        return (Map<K, T>) this.getByHQL(sb.toString(), queryParam, ParamPair.put("ids", ids), new Callback() {
            @Override
            public void before(Session session, Query query) {
                query.setResultTransformer(new ToSingleLinkedMapResultTransformer());
            }
        });
    }

    /**
     * Wraps getPageTotal so it can run on the executor, calling it on the enclosing repository
     * instance. All four arguments are fixed at construction.
     */
    class GetPageTotalCallable<T> implements Callable<Integer> {
        private Class<T> clazz;
        private String hqlOrWhereCause;
        private QueryParam queryParam;
        private ParamPair paramPair;

        public GetPageTotalCallable(Class<T> clazz, String hqlOrWhereCause, QueryParam queryParam, ParamPair paramPair) {
            this.clazz = clazz;
            this.hqlOrWhereCause = hqlOrWhereCause;
            this.queryParam = queryParam;
            this.paramPair = paramPair;
        }

        /**
         * Runs on a pool thread. Any exception reaches the waiting caller as an ExecutionException
         * from FutureTask.get.
         */
        public Integer call() throws Exception {
            return BaseDomainRepositoryImpl.this.getPageTotal(clazz, hqlOrWhereCause, queryParam, paramPair);
        }
    }
}
