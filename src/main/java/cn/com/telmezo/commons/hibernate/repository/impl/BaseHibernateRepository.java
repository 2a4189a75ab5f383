/*
 * Provides generic Hibernate persistence for any entity class. Writes (save, update, merge, delete
 * and bulk HQL) use the session bound to the current transaction. Reads go through getSession,
 * which opens a new session when no transaction is active. The HQL helpers share one flow: take or
 * build the query string, bind named parameters through setParamPair, count the total into the
 * QueryParam when asked, apply paging from its Page, let a Callback adjust the session and query,
 * then run it. Class-based variants build "select e from <class name> e" and append the caller's
 * where clause, so that clause must use the alias e.
 */
package cn.com.telmezo.commons.hibernate.repository.impl;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.hibernate.Callback;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.hibernate.repository.BaseRepository;
import cn.com.telmezo.commons.query.Page;
import cn.com.telmezo.commons.query.param.QueryParam;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.hibernate.IdentifierLoadAccess;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class BaseHibernateRepository implements BaseRepository {

	@Resource
	protected SessionFactory sessionFactory;
	
	protected void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Inside an active Spring transaction, reads share the transaction's session and see its
	 * pending writes; outside one, each call opens a separate session.
	 */
	protected Session getSession() {
		//判断当前环境是否需要事务
		if(TransactionSynchronizationManager.isActualTransactionActive()) {
			//做了@Transactional声明，需要通过sessionFactory.getCurrentSession()获取session
			return sessionFactory.getCurrentSession();
		}
		//没有声明@Transactional，通过openSession()获取session，当前操作将不会有一级缓存
		return sessionFactory.openSession();
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#merge(T)
	 */
	@Override
	public <T> T merge(T entity) {
		// Needs a current session. The value returned is the argument itself, not the managed
		// instance that Session.merge gives back.
		sessionFactory.getCurrentSession().merge(entity);
		return entity;
	}
	
	@Override
	public void flush() {
		// Pushes pending inserts, updates and deletes of the current session to the database
		// before the transaction ends.
		sessionFactory.getCurrentSession().flush();
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#create(T)
	 */
	@Override
	public <T> T create(T entity) {
		// save assigns the identifier, which is visible on the returned instance.
		Session session = sessionFactory.getCurrentSession();
		session.save(entity);
		return entity;
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#update(T)
	 */
	@Override
	public <T> void update(T entity) {
		Session session = sessionFactory.getCurrentSession();
		// update reattaches a detached instance so its state is written on flush.
		session.update(entity);
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#createOrUpdate(T)
	 */
	@Override
	public <T> T createOrUpdate(T entity) {
		Session session = sessionFactory.getCurrentSession();
		// saveOrUpdate inserts when Hibernate judges the entity transient and updates otherwise.
		session.saveOrUpdate(entity);
		return entity;
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#get(java.lang.Class, java.io.Serializable)
	 */
	@Override
	public <T> T get(Class<T> clazz, Serializable id) {
		// get hits the database or the session cache and returns null when no row has this id.
		Session session = getSession();
		return session.get(clazz, id);
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#load(java.lang.Class, java.io.Serializable)
	 */
	@Override
	public <T> T load(Class<T> clazz, Serializable id) {
		Session session = getSession();
		// load may hand back an uninitialised proxy without checking that the row exists.
		return session.load(clazz, id);
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#delete(java.lang.Class, java.io.Serializable)
	 */
	@Override
	public <T> void delete(Class<T> clazz, Serializable id) {
		Session session = sessionFactory.getCurrentSession();
		IdentifierLoadAccess<T> identifierLoadAccess = session.byId(clazz);
		T entity = identifierLoadAccess.getReference(id);//load不会立即访问数据库，没必要做空判断
		session.delete(entity);
	}
	
	/* (non-Javadoc)
	 * @see cn.com.telmezo.commons.hibernate.repository.BaseRepository#delete(T)
	 */
	@Override
	public <T> void delete(T entity) {
		Session session = sessionFactory.getCurrentSession();
		session.delete(entity);
	}
	
	/**
	 * Values must be non-null because the type test calls getClass. Arrays and collections go to
	 * setParameterList so one name can fill an "in (:name)" list; other values bind singly. A null
	 * or empty pair binds nothing.
	 */
	@SuppressWarnings("unchecked")
	protected void setParamPair(Query query, ParamPair paramPair) {
		if(paramPair != null && paramPair.size() > 0) {
			Set<String> keys = paramPair.keySet();
			for (String key : keys) {
				Object value = paramPair.get(key);
				if(value.getClass().isArray()) {
					query.setParameterList(key, (Object[]) value);
				} else if(Collection.class.isAssignableFrom(value.getClass())) {
					query.setParameterList(key, (Collection<Object>) value);
				} else {
					query.setParameter(key, value);
				}
			}
		}
	}
	
	/**
	 * The callback runs after binding, so it can override parameters or set query options before
	 * uniqueResult. uniqueResult returns null for no row and throws for more than one.
	 */
	protected Object getByHQL(String hql, ParamPair paramPair, Callback callback) {
		Session session = getSession();
		Query query = session.createQuery(hql);
		setParamPair(query, paramPair);
		if(callback != null) {
			callback.before(session, query);
		}
		return query.uniqueResult();
	}
	
	protected Object getByHQL(String hql, ParamPair paramPair) {
		return getByHQL(hql, paramPair, null);
	}
	
	/**
	 * For class com.x.User and where clause "e.name = :name", the query is "select e from
	 * com.x.User e where e.name = :name". An empty clause selects every row of the class.
	 */
	protected <T> T getByHQL(Class<T> clazz, String whereCause, ParamPair paramPair, Callback callback) {
		Session session = getSession();
		
		StringBuilder sb = new StringBuilder(whereCause.length() + 100);
		sb.append("select e from ");
		sb.append(clazz.getName());
		sb.append(" e");
		
		if(StringUtils.isNotEmpty(whereCause)) {
			sb.append(" where ");
			sb.append(whereCause);
		}
		
		Query query = session.createQuery(sb.toString());
		setParamPair(query, paramPair);
		if(callback != null) {
			callback.before(session, query);
		}
		return (T) query.uniqueResult();
	}
	
	protected <T> T getByHQL(Class<T> clazz, String whereCause, ParamPair paramPair) {
		return getByHQL(clazz, whereCause, paramPair, null);
	}
	
	/**
	 * Bulk HQL runs on the current session and goes straight to the database, bypassing entities
	 * already loaded in the session; the affected-row count is discarded.
	 */
	protected void executeByHQL(String hql, ParamPair paramPair, Callback callback) {
		Session session = sessionFactory.getCurrentSession();
		Query query = session.createQuery(hql);
		setParamPair(query, paramPair);
		if(callback != null) {
			callback.before(session, query);
		}
		query.executeUpdate();
	}
	
	protected void executeByHQL(String hql, ParamPair paramPair) {
		executeByHQL(hql, paramPair, null);
	}
	
	/**
	 * The total is counted before the page is fetched, from the same HQL and parameters, through
	 * the scrolling branch of getPageTotal because no class is passed.
	 */
	protected List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair, Callback callback) {
		Session session = getSession();
		if(queryParam != null && queryParam.needTotal()) {//查总数
			queryParam.setTotal(getPageTotal(session, null, hql, paramPair));
		}
		
		Query query = session.createQuery(hql);
		setParamPair(query, paramPair);
		
		Page page = queryParam != null ? queryParam.getPage() : null;
		if(page != null && page.isPaging()) {
			// With start 20 and limit 10, rows 21 to 30 of the full result are returned.
			query.setFirstResult(page.start);
			query.setMaxResults(page.limit);
		}
		if(callback != null) {
			callback.before(session, query);
		}
		return query.list();
	}
	
	protected List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair) {
		return findByHQL(hql, queryParam, paramPair, null);
	}
	
	protected <T> List<T> findByHQL(Class<T> clazz, String whereCause, QueryParam queryParam, ParamPair paramPair, Callback callback) {
		Session session = getSession();
		
		StringBuilder sb = new StringBuilder(whereCause.length() + 100);
		sb.append("select e from ");
		sb.append(clazz.getName());
		sb.append(" e");
		
		if(StringUtils.isNotEmpty(whereCause)) {
			sb.append(" where ");
			sb.append(whereCause);
		}
		
		String hql = sb.toString();
		if(queryParam != null && queryParam.needTotal()) {//查总数
			// Passes the bare where clause, not the built HQL, because getPageTotal rebuilds a
			// COUNT query from the class.
			queryParam.setTotal(getPageTotal(session, clazz, whereCause, paramPair));
		}
		
		Query query = session.createQuery(hql);
		setParamPair(query, paramPair);
		
		Page page = queryParam != null ? queryParam.getPage() : null;
		if(page != null && page.isPaging()) {
			query.setFirstResult(page.start);
			query.setMaxResults(page.limit);
		}
		if(callback != null) {
			callback.before(session, query);
		}
		
		return query.list();
	}
	
	protected <T> List<T> findByHQL(Class<T> clazz, String whereCause, QueryParam queryParam, ParamPair paramPair) {
		return findByHQL(clazz, whereCause, queryParam, paramPair, null);
	}
	
	/**
	 * When a class is given, it issues a COUNT(*) query over that class; the alias e is added only
	 * with a where clause. Otherwise it scrolls the full HQL result to the last row: row numbers
	 * start at 0, so a five-row result ends at 4 and gives 5.
	 */
	@SuppressWarnings("deprecation")
	protected <T> Integer getPageTotal(Session session, Class<T> clazz, String hqlOrWhereCause, ParamPair paramPair) {
		if(clazz != null) {
			StringBuilder sb = new StringBuilder(hqlOrWhereCause.length() + 100);
			sb.append("select COUNT(*) from ");
			sb.append(clazz.getName());
			
			if(StringUtils.isNotEmpty(hqlOrWhereCause)) {
				sb.append(" e where ");
				sb.append(hqlOrWhereCause);
			}
			Query query = session.createQuery(sb.toString());
			setParamPair(query, paramPair);
			return Functions.secureCast(Integer.class, query.uniqueResult());
		} else {
			Query query = session.createQuery(hqlOrWhereCause);
			setParamPair(query, paramPair);
			ScrollableResults rs = query.scroll(ScrollMode.SCROLL_INSENSITIVE);
			try {
				rs.last();
				return rs.getRowNumber() + 1;
			} finally {
				// Closing in finally releases the scrolling cursor even when last() throws.
				rs.close();
			}
		}
	}
}
