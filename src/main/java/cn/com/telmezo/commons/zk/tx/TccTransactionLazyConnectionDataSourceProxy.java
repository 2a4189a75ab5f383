/*
 * Hands out lazy JDBC Connection proxies that open a real connection from the target DataSource
 * only when a call needs one, and holds back the commit of connections used inside a TCC
 * distributed transaction. When the calling thread has TCC thread info, an invoke level of 0 or
 * more and a nearest new transaction with a non-empty id, every getConnection for that id returns
 * one cached proxy from transactionIdConnectionMap. On such a proxy, calls to commit, rollback and
 * close are swallowed, and auto-commit and read-only are kept false, so the work stays open. Each
 * cached handler watches the transaction's ZooKeeper root path through data and state listeners
 * and also polls it on the shared executor. The first Boolean flag read commits (true) or rolls
 * back (false) under the handler lock, then closes the target and removes the map entry; past 1.3
 * times the configured timeout a rollback flag is handled instead.
 */
package cn.com.telmezo.commons.zk.tx;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.Watcher;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.springframework.core.Constants;
import org.springframework.jdbc.datasource.ConnectionProxy;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class TccTransactionLazyConnectionDataSourceProxy extends DelegatingDataSource {
    /**
     * Reads the public static int fields of Connection, so setDefaultTransactionIsolationName can
     * turn a name like TRANSACTION_SERIALIZABLE into its number.
     */
    private static final Constants constants = new Constants(Connection.class);
    private static final Log logger = LogFactory.getLog(TccTransactionLazyConnectionDataSourceProxy.class);
    /**
     * Each TCC connection holds one thread here until its flag arrives or it times out. The pool
     * has 20 core threads and 1000 maximum, and hands each task straight to a thread, so no poller
     * waits behind others. A rejected task runs on a new daemon thread instead of being dropped.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(20, 1000,
            5L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new RejectedExecutionHandler() {
                // With a SynchronousQueue and 1000 maximum threads, this runs for the 1001st
                // poller alive at once, and for each one after it.
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Thread t = new Thread(r);
                    // Daemon threads do not keep the JVM running, so pollers still waiting for a
                    // flag do not block shutdown.
                    t.setDaemon(true);
                    t.start();
                }
            });
    /**
     * Keyed by distributed transaction id. Entries are removed only after the flag has been
     * handled: in releaseConnection, or in handleTccCommitFlag when no open target is held.
     */
    private Map<String, ConnectionRef> transactionIdConnectionMap = new ConcurrentHashMap<String, ConnectionRef>(2000);
    /**
     * Null means not known yet; afterPropertiesSet or the first fetched target fills it unless a
     * setter already gave a value.
     */
    private Boolean defaultAutoCommit;
    /**
     * Null means not known yet; filled the same way as defaultAutoCommit, and compared against in
     * getTargetConnection.
     */
    private Integer defaultTransactionIsolation;

    /**
     * For bean-style setup: setTargetDataSource and afterPropertiesSet must be called before any
     * getConnection, as the other constructor does.
     */
    public TccTransactionLazyConnectionDataSourceProxy(){

    }
    /**
     * Create a new lazy connection DataSource proxy.
     * @param targetDataSource the target DataSource
     */
    public TccTransactionLazyConnectionDataSourceProxy(DataSource targetDataSource) {
        setTargetDataSource(targetDataSource);
        // Probes the defaults right away, so setters called later replace the probed values.
        afterPropertiesSet();
    }

    /**
     * Set the default auto-commit mode that the connection pool exposes
     * when not executing within a transaction. If this is not specified
     * (the default), the auto-commit mode specified for the actual
     * connection pool will apply.
     * @see Connection#setAutoCommit
     */
    public void setDefaultAutoCommit(boolean defaultAutoCommit) {
        this.defaultAutoCommit = defaultAutoCommit;
    }

    /**
     * Set the default transaction isolation level that the connection pool exposes
     * when not executing within a transaction. This needs to correspond to the
     * transaction isolation level constants in the Connection interface.
     * If this is not specified (the default), the transaction isolation of the
     * actual connection pool will apply.
     * @see Connection#setTransactionIsolation
     * @see Connection#TRANSACTION_READ_COMMITTED
     * @see Connection#TRANSACTION_READ_UNCOMMITTED
     * @see Connection#TRANSACTION_REPEATABLE_READ
     * @see Connection#TRANSACTION_SERIALIZABLE
     */
    public void setDefaultTransactionIsolation(int defaultTransactionIsolation) {
        this.defaultTransactionIsolation = defaultTransactionIsolation;
    }

    /**
     * Set the name of the transaction isolation level that the connection pool exposes
     * when not executing within a transaction. This needs to correspond to the
     * transaction isolation level constants declared in the Connection interface.
     * If this is not specified (the default), the transaction isolation of the
     * actual connection pool will apply.
     * @see #setDefaultTransactionIsolation
     * @see Connection#TRANSACTION_READ_COMMITTED
     * @see Connection#TRANSACTION_READ_UNCOMMITTED
     * @see Connection#TRANSACTION_REPEATABLE_READ
     * @see Connection#TRANSACTION_SERIALIZABLE
     */
    public void setDefaultTransactionIsolationName(String constantName) {
        // Example: "TRANSACTION_READ_COMMITTED" resolves to Connection.TRANSACTION_READ_COMMITTED,
        // which is 2, and is stored as the default isolation.
        setDefaultTransactionIsolation(constants.asNumber(constantName).intValue());
    }


    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        // A probe connection is opened only when at least one default is still unknown; on failure
        // the field stays null and is filled when a handler first fetches a target.
        if (this.defaultAutoCommit == null || this.defaultTransactionIsolation == null) {
            try {
                Connection con = getTargetDataSource().getConnection();
                try {
                    checkDefaultConnectionProperties(con);
                }
                finally {
                    // Closing in finally returns the probe connection even when reading its
                    // settings throws.
                    con.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Could not retrieve default auto-commit and transaction isolation settings", ex);
            }
        }
    }

    /**
     * Synchronized because handlers on many threads call it when they open their targets; it fills
     * only null fields, so values given by setters are kept.
     */
    protected synchronized void checkDefaultConnectionProperties(Connection con) throws SQLException {
        if (this.defaultAutoCommit == null) {
            this.defaultAutoCommit = con.getAutoCommit();
        }
        if (this.defaultTransactionIsolation == null) {
            this.defaultTransactionIsolation = con.getTransactionIsolation();
        }
    }

    /**
     * Read by each new handler in its constructor and by getTargetConnection and releaseConnection
     * when they compare or restore settings.
     */
    protected Boolean defaultAutoCommit() {
        return this.defaultAutoCommit;
    }

    protected Integer defaultTransactionIsolation() {
        return this.defaultTransactionIsolation;
    }


    /**
     * Return a lazy Connection handle that will fetch a target Connection
     * on first access.
     */
    @Override
    public Connection getConnection() throws SQLException {

        // Both values are per-thread state set by interceptors; without either, or with a negative
        // level, the call takes the plain non-TCC path.
        TccTransactionThreadInfo tccTransactionThreadInfo = TccTransactionInterceptor.getTccTransactionThreadInfo();
        Integer level = InvokeInfoHolder.getLocal();
        Connection conn = null;
        if(tccTransactionThreadInfo != null && level != null && level >= 0){
            TccTransactionInfo nearestNewTccTransactionInfo = tccTransactionThreadInfo.getNearestNewTccTransactionInfo();
            if(nearestNewTccTransactionInfo != null){
                String txId = nearestNewTccTransactionInfo.getDistributedTransactionId();
                if(StringUtils.isNotEmpty(txId)){
                    // Double-checked lookup: the first get avoids the lock on reuse, and the
                    // second inside the lock keeps two threads with the same id from each creating
                    // a handler, subscribing to ZooKeeper and starting a poller.
                    ConnectionRef ref = transactionIdConnectionMap.get(txId);
                    if(ref == null){
                        synchronized (transactionIdConnectionMap) {
                            ref = transactionIdConnectionMap.get(txId);
                            if(ref == null) {
                                if(logger.isInfoEnabled()) {
                                    logger.info("存在TCC事务ID: " + txId + ", 缓存连接");
                                }
                                ref = createConnection(nearestNewTccTransactionInfo);
                                transactionIdConnectionMap.put(txId, ref);
                            }
                        }
                    }else{
                        // Goes through the proxy, which with a txId records auto-commit as false
                        // and does not touch the target; then any read-only state left on a
                        // fetched target is cleared.
                        ref.conn.setAutoCommit(false);
                        setReadOnlyFlag(ref);
                        if(logger.isInfoEnabled()) {
                            logger.info("存在TCC事务ID: " + txId + ", 重用连接");
                        }
                    }
                    // Every caller in the same transaction gets this same proxy object, so equals
                    // between their connections is true.
                    conn = ref.conn;
                }
            }
        }
        if(conn == null){
            // Non-TCC proxy: no txId, no ZooKeeper listeners, no poller and no caching, so commit,
            // rollback and close reach the target as usual.
            ConnectionRef ref = createConnection(null);
            conn = ref.conn;
        }

        log(tccTransactionThreadInfo, level);

        return conn;
    }

    /**
     * Builds the message only when info logging is on; the transaction details are added under the
     * same condition getConnection uses to pick the TCC path.
     */
    private void log(TccTransactionThreadInfo tccTransactionThreadInfo, Integer level) {
        if(logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("TCC事务信息, tccTransactionThreadInfo: ").append(tccTransactionThreadInfo).append(", 调用层级: ").append(level);
            if (tccTransactionThreadInfo != null && level != null && level >= 0) {
                TccTransactionInfo nearestNewTccTransactionInfo = tccTransactionThreadInfo.getNearestNewTccTransactionInfo();
                sb.append(", nearestNewTccTransactionInfo: ").append(nearestNewTccTransactionInfo);
                if (nearestNewTccTransactionInfo != null) {
                    sb.append(", 调用方法: ").append(nearestNewTccTransactionInfo.getMethodName());
                    String txId = nearestNewTccTransactionInfo.getDistributedTransactionId();
                    sb.append(", txId: ").append(txId);
                }
            }
            logger.info(sb.toString());
        }
    }

    /**
     * With transaction info the handler is subscribed to data and state changes before its poller
     * starts; the poller reads nothing until a target is fetched. Without it the handler has no
     * txId and behaves as a plain lazy connection.
     */
    private ConnectionRef createConnection(TccTransactionInfo tccTransactionInfo){
        ConnectionRef ref = new ConnectionRef();
        ref.invocationHandler = new LazyConnectionInvocationHandler();
        if(tccTransactionInfo!=null) {
            ref.invocationHandler.txId = tccTransactionInfo.getDistributedTransactionId();
            ref.invocationHandler.tccTransactionInfo = tccTransactionInfo;
            // The ZooKeeper client is looked up by the transaction's current address and may be
            // shared with other handlers.
            ref.invocationHandler.zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(tccTransactionInfo.getCurrentAddress());
            ref.invocationHandler.zkClient.subscribeDataChanges(tccTransactionInfo.getTxRootPath(), ref.invocationHandler);
            ref.invocationHandler.zkClient.subscribeStateChanges(ref.invocationHandler);
            // Takes a pool thread, or a new daemon thread if rejected, for the whole time the
            // transaction waits for its flag.
            executor.execute(ref.invocationHandler);
        }
        // The proxy implements ConnectionProxy, which extends Connection, so callers can also
        // reach getTargetConnection through it.
        ref.conn = (Connection) Proxy.newProxyInstance(
                ConnectionProxy.class.getClassLoader(),
                new Class[] {ConnectionProxy.class}, ref.invocationHandler);
        return ref;
    }

    /**
     * Return a lazy Connection handle that will fetch a target Connection
     * on first access.
     * @param username the per-Connection username
     * @param password the per-Connection password
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {

        // Same selection as getConnection(), but the handler keeps the credentials and opens its
        // target with them.
        TccTransactionThreadInfo tccTransactionThreadInfo = TccTransactionInterceptor.getTccTransactionThreadInfo();
        Integer level = InvokeInfoHolder.getLocal();
        Connection conn = null;
        if(tccTransactionThreadInfo != null && level != null && level >= 0){
            TccTransactionInfo nearestNewTccTransactionInfo = tccTransactionThreadInfo.getNearestNewTccTransactionInfo();
            if(nearestNewTccTransactionInfo != null){
                String txId = nearestNewTccTransactionInfo.getDistributedTransactionId();
                if(StringUtils.isNotEmpty(txId)){
                    ConnectionRef ref = transactionIdConnectionMap.get(txId);
                    if(ref == null){
                        synchronized (transactionIdConnectionMap) {
                            ref = transactionIdConnectionMap.get(txId);
                            if(ref == null) {
                                if(logger.isInfoEnabled()) {
                                    logger.info("存在TCC事务ID: " + txId + ", 创建并缓存连接");
                                }
                                // Only the first request for an id decides the credentials; later
                                // requests with other credentials reuse this proxy.
                                ref = createConnection(username, password, nearestNewTccTransactionInfo);
                                transactionIdConnectionMap.put(txId, ref);
                            }
                        }
                    }else{
                        ref.conn.setAutoCommit(false);
                        setReadOnlyFlag(ref);
                        if(logger.isInfoEnabled()) {
                            logger.info("存在TCC事务ID: " + txId + ", 重用连接");
                        }
                    }
                    conn = ref.conn;
                }
            }
        }
        if(conn == null){
            ConnectionRef ref = createConnection(username, password, null);
            conn = ref.conn;
        }

        log(tccTransactionThreadInfo, level);

        return conn;
    }

    /**
     * Only a target already fetched is changed. A failure is logged at debug level and ignored.
     * The handler's lock keeps a flag from releasing the target meanwhile.
     */
    private void setReadOnlyFlag(ConnectionRef ref) throws SQLException {
        // The lock is taken before the null checks, so the handler must be present; every
        // ConnectionRef built by createConnection has one.
        ref.invocationHandler.lock.lock();
        try {
            if(ref.invocationHandler != null && ref.invocationHandler.target != null){
                // Example: a target left read-only while the handler records false gets
                // setReadOnly(false); a target already writable is not touched.
                if(!ref.invocationHandler.readOnly && ref.invocationHandler.target.isReadOnly()){
                    try{
                        ref.invocationHandler.target.setReadOnly(ref.invocationHandler.readOnly);
                        logger.info("事务ID："+ref.invocationHandler.txId+", 将连接设置为非只读");
                    }catch (Exception ex){
                        logger.debug("Could not set JDBC Connection read-only", ex);
                    }
                }
            }
        } finally {
            ref.invocationHandler.lock.unlock();
        }
    }

    /**
     * Same as createConnection(TccTransactionInfo) apart from the handler being built with
     * credentials.
     */
    private ConnectionRef createConnection(String username, String password, TccTransactionInfo tccTransactionInfo){
        ConnectionRef ref = new ConnectionRef();
        ref.invocationHandler = new LazyConnectionInvocationHandler(username, password);
        if(tccTransactionInfo!=null) {
            ref.invocationHandler.txId = tccTransactionInfo.getDistributedTransactionId();
            ref.invocationHandler.tccTransactionInfo = tccTransactionInfo;
            ref.invocationHandler.zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(tccTransactionInfo.getCurrentAddress());
            ref.invocationHandler.zkClient.subscribeDataChanges(tccTransactionInfo.getTxRootPath(), ref.invocationHandler);
            ref.invocationHandler.zkClient.subscribeStateChanges(ref.invocationHandler);
            executor.execute(ref.invocationHandler);
        }
        ref.conn = (Connection) Proxy.newProxyInstance(
                ConnectionProxy.class.getClassLoader(),
                new Class[] {ConnectionProxy.class}, ref.invocationHandler);
        return ref;
    }

    /**
     * Lazy invocation handler for a target Connection.
     * Only fetches an actual Connection on first access.
     */
    private class LazyConnectionInvocationHandler implements InvocationHandler, IZkDataListener, IZkStateListener, Runnable {

        /**
         * Null means the target is fetched with the no-argument getConnection.
         */
        private String username;

        private String password;

        /**
         * Starts false; with a txId it is always forced back to false.
         */
        private volatile Boolean readOnly = Boolean.FALSE;

        /**
         * Null means no value recorded or defaulted, so getTransactionIsolation must open the
         * target to answer.
         */
        private volatile Integer transactionIsolation;

        /**
         * With a txId it is always false; releaseConnection resets it to the default before
         * closing the target.
         */
        private volatile Boolean autoCommit;

        /**
         * Set only by a close without txId or by releaseConnection; while no target is held, it
         * makes calls not answered from recorded state throw.
         */
        private volatile boolean closed = false;

        /**
         * Null until a call needs a real connection, and null again after releaseConnection closes
         * it.
         */
        private volatile Connection target;

        /**
         * Set once a flag has been handled or found nothing to do; stops the poller and makes
         * later flags no-ops.
         */
        private final AtomicBoolean complete = new AtomicBoolean(false);

        /**
         * Reentrant because commit and rollback lock again while handleTccCommitFlag holds it. It
         * serializes every proxy call with flag handling, so a commit or rollback never runs in
         * the middle of a statement on the same target.
         */
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * A non-empty value switches commit, rollback, close, setAutoCommit and setReadOnly into
         * the held-back mode.
         */
        private volatile String txId;

        private volatile TccTransactionInfo tccTransactionInfo;

        private volatile ZkClient zkClient;

        /**
         * Copies the defaults at creation; if they are still unknown here, the fields stay null
         * and the target's own values apply.
         */
        public LazyConnectionInvocationHandler() {
            this.autoCommit = defaultAutoCommit();
            this.transactionIsolation = defaultTransactionIsolation();
        }

        public LazyConnectionInvocationHandler(String username, String password) {
            this();
            this.username = username;
            this.password = password;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Held for the whole call, including statements run on the target, so flag handling
            // waits until a running call returns.
            lock.lock();
            try {
                // Invocation on ConnectionProxy interface coming in...

                if (method.getName().equals("equals")) {
                    // Only consider equal when proxies are identical.
                    return (proxy == args[0]);
                } else if (method.getName().equals("hashCode")) {
                    // Use hashCode of Connection proxy.
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("unwrap")) {
                    // When the class does not match, falls through and is passed to the target,
                    // which may open it.
                    if (((Class) args[0]).isInstance(proxy)) {
                        return proxy;
                    }
                } else if (method.getName().equals("isWrapperFor")) {
                    if (((Class) args[0]).isInstance(proxy)) {
                        return true;
                    }
                } else if (method.getName().equals("getTargetConnection")) {
                    // Handle getTargetConnection method: return underlying Connection.
                    return getTargetConnection(method, args);
                }

                // If we currently do not have a target Connection from the source DataSource...
                if (!hasTargetConnection()) {
                    // We're still lazy.
                    // Try to satisfy operation with DataSource metadata, if available.
                    if (method.getName().equals("toString")) {
                        // Answered without opening a connection.
                        return "Lazy Connection proxy for target DataSource [" + getTargetDataSource() + "]";
                    } else if (method.getName().equals("isReadOnly")) {
                        return this.readOnly;
                    } else if (method.getName().equals("setReadOnly")) {
                        // In TCC mode a request such as setReadOnly(true) is recorded as false.
                        if (StringUtils.isNotEmpty(this.txId)) {
                            this.readOnly = false;
                            return null;
                        }
                        this.readOnly = (Boolean) args[0];
                        return null;
                    } else if (method.getName().equals("getTransactionIsolation")) {
                        // Falls through to fetch the target when no isolation is recorded or
                        // defaulted.
                        if (this.transactionIsolation != null) {
                            return this.transactionIsolation;
                        }
                        // Else fetch actual Connection and check there,
                        // because we didn't have a default specified.
                    } else if (method.getName().equals("setTransactionIsolation")) {
                        // Recorded only; getTargetConnection applies it when it differs from the
                        // default.
                        this.transactionIsolation = (Integer) args[0];
                        return null;
                    } else if (method.getName().equals("getAutoCommit")) {
                        if (this.autoCommit != null) {
                            return this.autoCommit;
                        }
                        // Else fetch actual Connection and check there,
                        // because we didn't have a default specified.
                    } else if (method.getName().equals("setAutoCommit")) {

                        // Example: a transaction manager calling setAutoCommit(true) at its end
                        // records false, so a target opened later still starts with auto-commit
                        // off.
                        if (StringUtils.isNotEmpty(this.txId)) {
                            this.autoCommit = false;
                            if(logger.isInfoEnabled()) {
                                logger.info("自动提交设置为false, 事务ID: " + this.txId);
                            }
                            return null;
                        }
                        this.autoCommit = (Boolean) args[0];
                        return null;
                    } else if (method.getName().equals("commit")) {
                        // Ignore: no statements created yet.
                        return null;
                    } else if (method.getName().equals("rollback")) {
                        // Ignore: no statements created yet.
                        return null;
                    } else if (method.getName().equals("getWarnings")) {
                        return null;
                    } else if (method.getName().equals("clearWarnings")) {
                        return null;
                    } else if (method.getName().equals("close")) {
                        // Ignore: no target connection yet.
                        if(StringUtils.isNotEmpty(this.txId)){
                            if(logger.isInfoEnabled()) {
                                logger.info("连接暂缓关闭, 事务ID: " + this.txId);
                            }
                            return null;
                        }
                        this.closed = true;
                        return null;
                    } else if (method.getName().equals("isClosed")) {
                        return this.closed;
                    } else if (this.closed){
                        // After a close without a target, any other method fails here instead of
                        // opening a new connection.
                        throw new SQLException("Illegal operation: connection is closed"+", 事务ID: "+txId+", 方法: "+method.getName()+", 参数: "+Functions.printArray(args));
                    }
                }

                // Target Connection already fetched,
                // or target Connection necessary for current operation ->
                // invoke method on target connection.
                try {
                    if (method.getName().equals("setAutoCommit")) {
                        if(StringUtils.isNotEmpty(txId)) {
                            // Only the recorded value changes; the target was set to auto-commit
                            // false when getTargetConnection applied the settings.
                            this.autoCommit = false;
                            if(logger.isInfoEnabled()) {
                                logger.info("自动提交设置为false, 事务ID: " + txId);
                            }
                            return null;
                        }
                        this.autoCommit = (Boolean) args[0];
                        // getTargetConnection runs before each pass-through call and reapplies
                        // read-only, isolation and auto-commit each time.
                        return method.invoke(getTargetConnection(method, args), args);
                    }else if (method.getName().equals("close")) {
                        // The target stays open with its uncommitted work until the flag handler
                        // releases it.
                        if(StringUtils.isNotEmpty(txId)){
                            if(logger.isInfoEnabled()) {
                                logger.info("暂缓关闭, 事务ID: " + txId);
                            }
                            return null;
                        }
                        this.closed = true;
                        return method.invoke(getTargetConnection(method, args), args);
                    }else if (method.getName().equals("commit")) {
                        // With a txId, the only commit is the one handleTccCommitFlag runs after a
                        // true flag.
                        if(StringUtils.isNotEmpty(txId)){
                            if(logger.isInfoEnabled()) {
                                logger.info("暂缓提交, 事务ID: " + txId);
                            }
                            return null;
                        }
                        return method.invoke(getTargetConnection(method, args), args);
                    }else if (method.getName().equals("rollback")) {
                        // With a txId, the application's rollback is ignored; only the flag
                        // decides the outcome.
                        if(StringUtils.isNotEmpty(txId)){
                            if(logger.isInfoEnabled()) {
                                logger.info("暂缓回滚, 事务ID: " + txId);
                            }
                            return null;
                        }
                        return method.invoke(getTargetConnection(method, args), args);
                    }else if (method.getName().equals("setReadOnly")) {
                        if(StringUtils.isNotEmpty(txId)){
                            this.readOnly = false;
                            if(logger.isInfoEnabled()) {
                                logger.info("只读设置为false, 事务ID: " + txId);
                            }
                            return null;
                        }
                        this.readOnly = (Boolean) args[0];
                        return method.invoke(getTargetConnection(method, args), args);
                    }
                    return method.invoke(getTargetConnection(method, args), args);
                } catch (InvocationTargetException ex) {
                    // Rethrows the driver's own exception, such as an SQLException, rather than
                    // the reflection wrapper.
                    throw ex.getTargetException();
                }
            }finally {
                lock.unlock();
            }
        }

        /**
         * Return whether the proxy currently holds a target Connection.
         */
        private boolean hasTargetConnection() {
            return (this.target != null);
        }

        /**
         * Return the target Connection, fetching it and initializing it if necessary.
         */
        private Connection getTargetConnection(Method operation, Object[] args) throws SQLException {
            // Opens the target Connection if necessary.
            if (this.target == null) {
                if(logger.isDebugEnabled()) {
                    // Opening happens here, under the handler lock, on the first call the lazy
                    // branch could not answer.
                    logger.debug("Connecting to database for operation '" + "', 事务ID: "+txId+", "+ operation.getName()+"', 参数: "+Functions.printArray(args));
                }
                // Credentials are used only when a username was given, even if the password is
                // null.
                this.target = (this.username != null) ?
                        getTargetDataSource().getConnection(this.username, this.password) :
                        getTargetDataSource().getConnection();

                // If we still lack default connection properties, check them now.
                checkDefaultConnectionProperties(this.target);
            }else{
                if(logger.isDebugEnabled()) {
                    logger.debug("Using existing database connection for operation ', 事务ID: " + txId + ", " + operation.getName() +"', 参数: "+Functions.printArray(args));
                }
            }

            // A failure is logged at debug level only, so drivers that reject setReadOnly still
            // work.
            try {
                if (StringUtils.isNotEmpty(txId)) {
                    this.target.setReadOnly(false);
                }else {
                    this.target.setReadOnly(this.readOnly);
                }
            }
            catch (Exception ex) {
                logger.debug("Could not set JDBC Connection read-only", ex);
            }

            // Apply kept transaction settings, if any.
            if (this.transactionIsolation != null &&
                    !this.transactionIsolation.equals(defaultTransactionIsolation())) {
                // Example: default READ_COMMITTED (2) with SERIALIZABLE (8) recorded sets 8 on the
                // target; a recorded value equal to the default is not sent.
                this.target.setTransactionIsolation(this.transactionIsolation);
            }
            // Changed only when the recorded mode differs from the target's; with a txId the
            // target is always set to false.
            if (this.autoCommit != null && this.autoCommit.booleanValue() != this.target.getAutoCommit()) {
                if (StringUtils.isNotEmpty(txId)) {
                    this.target.setAutoCommit(false);
                }else {
                    this.target.setAutoCommit(this.autoCommit);
                }
            }
            return this.target;
        }

        /**
         * Commits or rolls back the held connection according to the flag read from ZooKeeper.
         */
        private void handleTccCommitFlag(Object data) {
            // Null means no flag has been written yet, so handling waits for a later read or
            // change.
            if(data == null){
                return;
            }

            lock.lock();
            try {
                // Checked under the lock, so the flag is handled at most once although the data
                // listener, the state listener and the poller may each deliver it.
                if(complete.get()){
                    return;
                }
                try {
                    // A target never fetched, or closed by other means, is just marked complete
                    // and its entry removed, so a later getConnection builds a new connection.
                    if (target == null || target.isClosed()) {
                        complete.set(true);
                        transactionIdConnectionMap.remove(txId);
                        return;
                    }

                    // Cleared before the commit or rollback runs.
                    if (target.isReadOnly()) {
                        target.setReadOnly(false);
                    }

                    // The data must be a Boolean; any other type throws ClassCastException out of
                    // this method after the listeners are removed.
                    if ((Boolean) data) {
                        commit();
                    } else {
                        rollback();
                    }
                } catch (SQLException e) {
                    // Failures of isClosed, isReadOnly or setReadOnly are only logged.
                    logger.error(null, e);
                }finally {
                    // Runs even when handling failed, so afterwards only the poller can read the
                    // flag again.
                    zkClient.unsubscribeDataChanges(tccTransactionInfo.getTxRootPath(), this);
                    zkClient.unsubscribeStateChanges(this);
                }
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Called with the lock already held; the hold count just rises. complete is set and the
         * connection released even when the rollback throws.
         */
        private void rollback(){
            lock.lock();
            try {
                try {
                    target.rollback();
                } catch (SQLException e) {
                    logger.error("TCC事务回滚失败：" + tccTransactionInfo.getDistributedTransactionId(), e);
                } finally {
                    complete.set(true);
                    releaseConnection();
                }
            }
            finally {
                lock.unlock();
            }
        }
        /**
         * Same steps as rollback, except that the target is committed.
         */
        private void commit(){
            lock.lock();
            try {
                try {
                    target.commit();
                } catch (SQLException e) {
                    logger.error("TCC事务提交失败：" + tccTransactionInfo.getDistributedTransactionId(), e);
                } finally {
                    complete.set(true);
                    releaseConnection();
                }
            }
            finally {
                lock.unlock();
            }
        }
        /**
         * Puts the default auto-commit back before closing, so the connection goes back to the
         * target DataSource in its usual mode. A caller still holding the proxy then finds closed
         * set and no target, and methods not answered from recorded state throw SQLException.
         */
        private void releaseConnection() {
            try {
                this.autoCommit = defaultAutoCommit();
                if (this.autoCommit != null && this.autoCommit.booleanValue() != this.target.getAutoCommit()) {
                    this.target.setAutoCommit(this.autoCommit);
                }
            } catch (SQLException e) {
                logger.error("设置自动提交失败："+tccTransactionInfo.getDistributedTransactionId(), e);
            }

            try {
                // Removed before closing, so a later getConnection with the same id builds a new
                // handler even if close throws.
                transactionIdConnectionMap.remove(tccTransactionInfo.getDistributedTransactionId());
                this.closed = true;
                this.target.close();
                this.target = null;

            } catch (SQLException e) {
                logger.error("TCC事务关闭失败：" + tccTransactionInfo.getDistributedTransactionId(), e);
            }
        }



        @Override
        public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
            // After a reconnect the flag is read once, since it may have been written while the
            // client was disconnected.
            if (Watcher.Event.KeeperState.SyncConnected.equals(state)) {
                String txRootPath = tccTransactionInfo.getTxRootPath();
                Boolean data = zkClient.readData(txRootPath);
                handleTccCommitFlag(data);
            }
        }

        @Override
        public void handleNewSession() throws Exception {
            // A new session is handled the same way: the current flag is read and handled.
            Boolean data = zkClient.readData(tccTransactionInfo.getTxRootPath());
            handleTccCommitFlag(data);
        }

        /**
         * Nothing is done; the poller keeps reading until the flag or the timeout.
         */
        @Override
        public void handleSessionEstablishmentError(Throwable throwable) throws Exception {

        }

        /**
         * Watched path is the transaction root path; its new data is the flag.
         */
        @Override
        public void handleDataChange(String dataPath, Object data) throws Exception {
            handleTccCommitFlag(data);
        }

        /**
         * A deleted node is not taken as a flag.
         */
        @Override
        public void handleDataDeleted(String dataPath) throws Exception {
        }

        @Override
        public void run() {
            // The configured timeout is in seconds and stretched by 1.3; example: 60 gives 60 ×
            // 1000 × 1.3 = 78000 ms after the poller starts.
            long timeoutEnd = (long) (System.currentTimeMillis() + TccTransactionCoordinator.get().getConfig().getTransactionTimeout()*1000*1.3);
            // Thread.interrupted clears the flag; an interrupt during the sleep is caught below,
            // which also clears it, so the loop goes on.
            while (!Thread.interrupted()) {
                if(System.currentTimeMillis()>timeoutEnd){
                    logger.error("读取事务提交标志超时, 事务ID: "+this.txId);
                    // Handled as a rollback flag: nothing is done once a flag has completed the
                    // handler, and the listeners are removed as for a flag.
                    handleTccCommitFlag(false);
                    break;
                }
                try {
                    // Sleeps first, so the first read comes one configured interval after the
                    // poller starts.
                    TimeUnit.MILLISECONDS.sleep(TccTransactionCoordinator.get().getConfig().getReadCommitFlagInterval());
                    if(!complete.get()) {
                        Object data = null;
                        // Reads only once a target exists; until then nothing is handled, and at
                        // the timeout the rollback flag just marks the handler complete and
                        // removes its entry.
                        if(this.zkClient != null && this.tccTransactionInfo != null && this.target != null){
                            data = this.zkClient.readData(this.tccTransactionInfo.getTxRootPath());
                            this.handleTccCommitFlag(data);
                        }
                        // Logs at info level on every pass that is not yet complete, whether or
                        // not a read was made.
                        logger.info("我在不停地读, 事务ID: "+this.txId+"提交标志："+data+", zkClient: "+this.zkClient+", tccTransactionInfo: "+this.tccTransactionInfo+", Connection: "+this.target);
                    }else{
                        // Set by any path that handled the flag, so the thread returns to the
                        // pool.
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the proxy together with its handler, so getConnection can reach the handler's lock and
     * target without going through the proxy.
     */
    private class ConnectionRef {
        private Connection conn;
        private LazyConnectionInvocationHandler invocationHandler;
    }
}
