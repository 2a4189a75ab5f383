/*
 * Coordinates TCC transactions through ZooKeeper. The thread that starts a distributed transaction
 * becomes its committer: it creates the persistent node /tx/coordinator/tx_id/<id>, then writes
 * true to it on commit or false on rollback. Each other participant adds its own sequential child
 * under that node, then waits for the root flag through a data subscription, a state subscription
 * and a polling task on the shared executor. The instance set up by init() is reached through the
 * static get(), which the TccTransactionInfo listeners use to reach the shared clients, config and
 * executor, so init() must run before anything else. findTccTransactionCommitInfo reads the same
 * tree back to report the flags of each transaction.
 */
package cn.com.telmezo.commons.zk.tx;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.query.param.QueryParam;

import com.alibaba.dubbo.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.SerializableSerializer;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * TCC事务协调器, 提供TCC事务信息
 */
public class TccTransactionCoordinator {
	
	protected static Logger logger = Logger.getLogger(TccTransactionCoordinator.class);
	
	private static final String PATH_BASE = "/tx";
	
	private static final String PATH_COORDINATOR = "/coordinator";
	
	private static final String PATH_TYPE_TX_ID = "/tx_id";
	
	/**
	 * Static so that listeners and pollers holding only a TccTransactionInfo can reach the
	 * coordinator through get().
	 */
	private static volatile TccTransactionCoordinator coordinator;
	
	/**
	 * 获取事务id生成标记，如果当前线程正在产生事务id，说明当前线程正在进行zk相关的操作，此时就不要又新建事务id了
	 */
	private static ThreadLocal<Boolean> transactionIdGeneratingFlagThreadLocal = new ThreadLocal<Boolean>(){

		@Override
		protected Boolean initialValue() {
			// Each thread starts at false, and the flag is read on the calling thread, so only a
			// call made while that same thread is inside createDistributeTransaction skips
			// creating an id.
			return false;
		}
	};
	
	/**
	 * Keyed by distributed transaction id; TccTransactionInfo removes a transaction's entry once
	 * its flag arrives.
	 */
	private static final Map<String, Invoker<?>> invokerMap = new ConcurrentHashMap<String, Invoker<?>>(2000);
	
	/**
	 * Supplies new ids; it is called on the executor under a timeout from
	 * createDistributeTransaction.
	 */
	private DistributedTransactionIdGetter distributedTransactionIdGetter;
	
	private DistributedTransactionConfig config;
	
	/**
	 * Sizes the pool built in init(), so it must be set before init() runs.
	 */
	private ReadTXFlagExecutorConfig executorConfig;
	
	/**
	 * Runs both the id lookups and the flag-polling run() of each participant's
	 * TccTransactionInfo.
	 */
	private volatile ExecutorService executor;
	
	/**
	 * One ZkClient per address string, filled lazily by getOrCreateZkClient.
	 */
	private Map<String, ZkClient> zkClientMap = new ConcurrentHashMap<String, ZkClient>(200);

	/**
	 * 初始化TCC事务工作线程池
	 */
	@PostConstruct
	public void init() {
		// Makes this bean the instance returned by get(); a later init() on another instance
		// replaces it.
		TccTransactionCoordinator.coordinator = this;
		
		// Work beyond the core threads queues up to workQueueCount tasks; once the queue is full
		// and the maximum number of threads are busy, the handler below runs the task on a new
		// thread rather than throwing.
		executor = new ThreadPoolExecutor(
				executorConfig.getCorePoolSize(), 
				executorConfig.getMaximumPoolSize(), 
				executorConfig.getKeepAliveSeconds(),
				TimeUnit.SECONDS, 
				new ArrayBlockingQueue<Runnable>(executorConfig.getWorkQueueCount()), 
				new RejectedExecutionHandler() {
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
						// 队列已满时使用独立的守护线程执行
						Thread t = new Thread(r);
						// Daemon, so these overflow threads do not keep the JVM alive.
						t.setDaemon(true);
						t.start();
					}
				}
		);
	}
	
	/**
	 * 获取单实例
	 * 
	 * @return TCC事务协调器单实例
	 */
	public static TccTransactionCoordinator get(){
		// Null until init() has run.
		return TccTransactionCoordinator.coordinator;
	}
	
	/**
	 * 创建分布式事务
	 * 
	 * @return TCC事务信息
	 */
	public TccTransactionInfo createDistributeTransaction(){
		// Stays null, meaning no distributed transaction, when any of the conditions below fails.
		TccTransactionInfo transactionInfo = null;
		
		// 只有TCC开启、Spring事务处于激活状态且非只读、当前线程未在产生事务id的情况下，才会新建分布式事务ID
		if(config.isStartTcc() && TransactionSynchronizationManager.isActualTransactionActive() && TransactionSynchronizationManager.isCurrentTransactionReadOnly() == false && transactionIdGeneratingFlagThreadLocal.get() == false){
			if(config == null){
				throw new SystemException("没有配置DistributedTransactionConfig");
			}
			// The first address becomes the transaction's home server, so an empty list cannot
			// start one.
			if(config.getAddressList() == null || config.getAddressList().size() == 0){
				throw new SystemException("没有配置DistributedTransactionConfig.addressList");
			}
			transactionInfo = new TccTransactionInfo();
			
			// 获取第一个地址作为当前地址
			String currentAddress = config.getAddressList().get(0);
			// The address is stored so that commit, rollback and the listeners later use the same
			// ZooKeeper server.
			transactionInfo.setCurrentAddress(currentAddress);
			
			ZkClient zkClient = this.getOrCreateZkClient(currentAddress);
			
			// The flag is cleared in finally, so an exception from the lookup or from the
			// ZooKeeper calls does not leave the thread unable to start later transactions.
			try {
				// 将当前线程标识为正在产生事务id
				transactionIdGeneratingFlagThreadLocal.set(true);
				
				// 调用distributedTransactionIdGetter获取分布式事务ID
				String distributedTransactionId = null;
				// The lookup runs on the pool so the caller can stop waiting after txIdGetTimeout
				// seconds; on timeout the task is not cancelled and may still finish in the
				// background.
				FutureTask<String> future = new FutureTask<String>(new Callable<String>(){

					public String call() {
						return TccTransactionCoordinator.this.distributedTransactionIdGetter.getDistributedTransactionId();
					}
					
				});
				executor.execute(future);
				try {
					// Each kind of failure is wrapped in SystemException, so the caller's
					// transaction sees a single exception type.
					distributedTransactionId = future.get(config.getTxIdGetTimeout(), TimeUnit.SECONDS);
				} catch(InterruptedException e){
					throw new SystemException("获取分布式事务ID线程被中断", e);
				} catch (ExecutionException e) {
					throw new SystemException("获取分布式事务ID方法执行异常", e);
				} catch (TimeoutException e) {
					throw new SystemException("获取分布式事务ID等待超时", e);
				}
				
				// A null or empty id is treated the same as a failed lookup.
				if(StringUtils.isEmpty(distributedTransactionId)){
					throw new SystemException("无法获取分布式事务ID");
				}
				
				// 创建事务根结点
				if(!zkClient.exists(TccTransactionCoordinator.PATH_BASE)){
					// The parents are made one level at a time, /tx, then /tx/coordinator, then
					// /tx/coordinator/tx_id, because a ZooKeeper create makes only one node and
					// needs its parent to exist.
					zkClient.create(TccTransactionCoordinator.PATH_BASE, null, CreateMode.PERSISTENT);
				}
				StringBuilder sb = new StringBuilder(128);
				sb.append(TccTransactionCoordinator.PATH_BASE);
				sb.append(TccTransactionCoordinator.PATH_COORDINATOR);
				String coordinatorFullpath = sb.toString();
				if(!zkClient.exists(coordinatorFullpath)){
					zkClient.create(coordinatorFullpath, null, CreateMode.PERSISTENT);
				}
				
				// The builder is reused, so each append extends the previous path.
				sb.append(TccTransactionCoordinator.PATH_TYPE_TX_ID);
				String txIdTypeFullpath = sb.toString();
				if(!zkClient.exists(txIdTypeFullpath)){
					zkClient.create(txIdTypeFullpath, null, CreateMode.PERSISTENT);
				}
				
				// For the id abc the final path is /tx/coordinator/tx_id/abc; it is created with
				// no data, which findTccTransactionCommitInfo reports as possibly still running.
				sb.append("/");
				sb.append(distributedTransactionId);
				String txPath = sb.toString();
				if(!zkClient.exists(txPath)){
					zkClient.create(txPath, null, CreateMode.PERSISTENT);
				}
				
				// The creator of the id node is the committer, the only one whose commit() writes
				// true to the root.
				transactionInfo.setCommitter(true);
				transactionInfo.setDistributedTransactionId(distributedTransactionId);
				transactionInfo.setTxRootPath(txPath);
			} finally {
				transactionIdGeneratingFlagThreadLocal.set(false);
			}
		}
		
		return transactionInfo;
	}
	
	/**
	 * 获取或创建指定地址的zk客户端
	 * 
	 * @param currentAddress zk地址
	 * @return zk客户端
	 */
	public ZkClient getOrCreateZkClient(String currentAddress){
		// Double-checked: the lock-free read serves the common case, and the second read under the
		// lock stops two threads from both creating a client for a new address.
		ZkClient zkClient = zkClientMap.get(currentAddress);
		if(zkClient == null){
			synchronized (this) {
				zkClient = zkClientMap.get(currentAddress);
				if(zkClient == null){
					// SerializableSerializer stores data as serialized Java objects, which is why
					// flags are written and read back as Boolean.
					zkClient = new ZkClient(currentAddress, config.getSessionTimeout(), config.getConnectionTimeout(), new SerializableSerializer());
					zkClientMap.put(currentAddress, zkClient);
				}
			}
		}
		return zkClient;
	}
	
	/**
	 * 获取TCC事务路径
	 * 
	 * @param tccTransactionInfo TCC事务信息
	 * @return TCC事务路径
	 */
	public StringBuilder getTccTransactionPath(TccTransactionInfo tccTransactionInfo){
		// Builds the root path from the id alone instead of using txRootPath, so it works for any
		// info that has an id; returning the builder lets callers append "/" for a child node.
		StringBuilder sb = new StringBuilder(128);
		sb.append(TccTransactionCoordinator.PATH_BASE);
		sb.append(TccTransactionCoordinator.PATH_COORDINATOR);
		sb.append(TccTransactionCoordinator.PATH_TYPE_TX_ID);
		sb.append("/");
		sb.append(tccTransactionInfo.getDistributedTransactionId());
		return sb;
	}
	
	/**
	 * 还原非提交者的TCC事务信息
	 * 
	 * @param currentAddress 当前地址
	 * @param distributedTransactionId 分布式事务ID
	 * @param methodName TCC-try方法名称
	 * @return TCC事务信息
	 */
	public TccTransactionInfo revertCurrentTccTransactionInfo(String currentAddress, String distributedTransactionId, String methodName){
		// Called only so that a client for this address exists before the listeners need it.
		this.getOrCreateZkClient(currentAddress);
		
		TccTransactionInfo transactionInfo = new TccTransactionInfo();
		transactionInfo.setCurrentAddress(currentAddress);
		transactionInfo.setDistributedTransactionId(distributedTransactionId);
		transactionInfo.setMethodName(methodName);
		// Marks the info as a participant, so commit() takes the waiting branch.
		transactionInfo.setCommitter(false);
		transactionInfo.setTxRootPath(this.getTccTransactionPath(transactionInfo).toString());
		return transactionInfo;
	}
	
	/**
	 * 提交TCC事务
	 * 
	 * @param tccTransactionInfo TCC事务信息
	 */
	public void commit(TccTransactionInfo tccTransactionInfo){
		ZkClient zkClient = this.getOrCreateZkClient(tccTransactionInfo.getCurrentAddress());
		String txRootPath = TccTransactionCoordinator.get().getTccTransactionPath(tccTransactionInfo).toString();
		// The committer's write of true is what each waiting participant's data listener and
		// poller react to.
		if(tccTransactionInfo.isCommitter()){
			// 提交者写入提交标记
			zkClient.writeData(txRootPath, true);
			if(logger.isInfoEnabled()){
				logger.info("TCC事务提交者提交TCC事务, 路径: " + txRootPath);
			}
		} else {
			// 非提交者创建事务结点并等待提交信号
			String path = TccTransactionCoordinator.get().getTccTransactionPath(tccTransactionInfo).append("/").toString();
			// PERSISTENT_SEQUENTIAL makes ZooKeeper add a counter after the trailing slash, so
			// each participant gets its own child, such as .../abc/0000000003, holding true.
			String txNodePath = zkClient.create(path, true, CreateMode.PERSISTENT_SEQUENTIAL);
			// Keeps only the part after the last slash, e.g. 0000000003.
			tccTransactionInfo.setTxNodeId(txNodePath.substring(txNodePath.lastIndexOf("/") + 1));
			// The poller backs up the data subscription: it rereads the root flag until the flag
			// is set or the deadline passes.
			executor.execute(tccTransactionInfo);
			zkClient.subscribeDataChanges(txRootPath, tccTransactionInfo);
			// The state listener rereads the flag after a reconnect or a new session, since
			// ZooKeeper sends no change event for a write made while the client was disconnected.
			zkClient.subscribeStateChanges(tccTransactionInfo);
			if(logger.isInfoEnabled()){
				logger.info("非提交者订阅TCC事务提交信号, 路径: " + txRootPath + ", 事务结点: " + txNodePath);
			}
		}
	}
	
	/**
	 * 回滚TCC事务
	 * 
	 * @param tccTransactionInfo TCC事务信息
	 */
	public void rollback(TccTransactionInfo tccTransactionInfo){
		ZkClient zkClient = this.getOrCreateZkClient(tccTransactionInfo.getCurrentAddress());
		// A participant first records false in its own sequential child, as commit() records true.
		if(!tccTransactionInfo.isCommitter()){
			String path = TccTransactionCoordinator.get().getTccTransactionPath(tccTransactionInfo).append("/").toString();
			String txNodePath = zkClient.create(path, false, CreateMode.PERSISTENT_SEQUENTIAL);
			tccTransactionInfo.setTxNodeId(txNodePath.substring(txNodePath.lastIndexOf("/") + 1));
		}
		String txRootPath = TccTransactionCoordinator.get().getTccTransactionPath(tccTransactionInfo).toString();
		// The root flag is set to false for committer and participant alike, so any participant
		// still waiting reads a rollback.
		zkClient.writeData(txRootPath, false);
		if(logger.isInfoEnabled()){
			logger.info("回滚TCC事务, 路径: " + txRootPath);
		}
	}

	public void setDistributedTransactionIdGetter(DistributedTransactionIdGetter distributedTransactionIdGetter) {
		this.distributedTransactionIdGetter = distributedTransactionIdGetter;
	}

	public void setConfig(DistributedTransactionConfig config) {
		this.config = config;
	}

	/**
	 * Shared static map; TccTransactionInfo removes entries through this getter.
	 */
	public static Map<String, Invoker<?>> getInvokerMap() {
		return invokerMap;
	}

	public void setExecutorConfig(ReadTXFlagExecutorConfig executorConfig) {
		this.executorConfig = executorConfig;
	}

	public DistributedTransactionConfig getConfig() {
		return config;
	}
	
	public boolean isStart(){
		return config.isStartTcc();
	}
	
	/**
	 * 查询TCC事务提交信息
	 * 
	 * @param queryParam 查询参数
	 * @param check 是否只返回可能出错的事务
	 * @param onlyRollback 为true只返回回滚的事务, 为false只返回提交的事务, 为null不过滤
	 * @param running 是否只返回可能正在运行的事务
	 * @return TCC事务提交信息列表
	 */
	public List<TccTransactionCommitInfo> findTccTransactionCommitInfo(QueryParam queryParam, boolean check, Boolean onlyRollback, boolean running){
		// Null or negative values fall back to defaults: start -5 and a null limit give start 0
		// and limit 10000.
		int start = queryParam.getStart() == null ? 0 : (queryParam.getStart().intValue() < 0 ? 0 : queryParam.getStart().intValue());
		int limit = queryParam.getLimit() == null ? 10000 : (queryParam.getLimit().intValue() < 0 ? 10000 : queryParam.getLimit().intValue());
		
		List<TccTransactionCommitInfo> ls = new ArrayList<TccTransactionCommitInfo>();
		List<String> addressList = config.getAddressList();
		// The addresses are paged as one list: start and limit go on from one address to the next.
		for(String addr : addressList){
			ZkClient zkClient = this.getOrCreateZkClient(addr);
			StringBuilder sb = new StringBuilder(128);
			sb.append(TccTransactionCoordinator.PATH_BASE);
			sb.append(TccTransactionCoordinator.PATH_COORDINATOR);
			sb.append(TccTransactionCoordinator.PATH_TYPE_TX_ID);
			String txIdTypeFullpath = sb.toString();
			// An address with no tx_id node is skipped without changing start.
			if(zkClient.exists(txIdTypeFullpath)){
				List<String> children = zkClient.getChildren(txIdTypeFullpath);
				int size = children.size();
				if(children != null && size > 0 && size > start){
					// Total is overwritten for each address, so after the loop it holds the count
					// for the last address that has a tx_id node.
					queryParam.setTotal(size);
					// The rows taken are cut to the rows left after start, e.g. 25 children, start
					// 20 and limit 10 give indices 20 to 24, and the other 5 go to later addresses.
					int count = Math.min(limit, size - start);
					// Subtracting the rows taken leaves the rest of the page for later addresses;
					// once limit reaches 0, count is 0 and no more rows are read.
					limit -= count;
					for(int i = start; i < start + count; i++){
						String txId = children.get(i);
						StringBuilder txPathBuilder = new StringBuilder(128);
						txPathBuilder.append(txIdTypeFullpath);
						txPathBuilder.append("/");
						txPathBuilder.append(txId);
						String txPath = txPathBuilder.toString();
						
						// maybeError marks a missing or disagreeing flag, maybeRun marks a missing
						// flag, and rollback holds the outcome used by the onlyRollback filter.
						boolean maybeError = false;
						boolean rollback = false;
						boolean maybeRun = false;
						
						TccTransactionCommitInfo tccTransactionCommitInfo = new TccTransactionCommitInfo();
						tccTransactionCommitInfo.setAddress(addr);
						
						// 读取事务提交标记
						Boolean flag = zkClient.readData(txPath);
						// A root with no data means the committer has not yet written an outcome,
						// so the transaction may still be running or may have been left undecided.
						if(flag == null){
							maybeError = true;
							maybeRun = true;
						}
						if(flag != null){
							if(flag){
								rollback = false;
							} else {
								rollback = true;
							}
						}
						tccTransactionCommitInfo.setFlag(flag);
						tccTransactionCommitInfo.setTxId(txId);
						
						// 读取各事务结点标记
						List<String> txNodeChildren = zkClient.getChildren(txPath);
						if(txNodeChildren != null && txNodeChildren.size() > 0){
							for(String txNodeId : txNodeChildren){
								StringBuilder txNodePathBuilder = new StringBuilder(128);
								txNodePathBuilder.append(txIdTypeFullpath);
								txNodePathBuilder.append("/");
								txNodePathBuilder.append(txId);
								txNodePathBuilder.append("/");
								txNodePathBuilder.append(txNodeId);
								String txNodePath = txNodePathBuilder.toString();
								
								TccTransactionNodeInfo tccTransactionNodeInfo = new TccTransactionNodeInfo();
								tccTransactionNodeInfo.setTxNodeId(txNodeId);
								// flag is reused here to hold this child's value.
								flag = zkClient.readData(txNodePath);
								tccTransactionNodeInfo.setFlag(flag);
								if(flag == null){
									maybeError = true;
									maybeRun = true;
								}
								// 结点标记与提交标记不一致
								if(tccTransactionCommitInfo.getFlag() != null && tccTransactionNodeInfo.getFlag() != null && tccTransactionCommitInfo.getFlag().booleanValue() != tccTransactionNodeInfo.getFlag().booleanValue()){
									maybeError = true;
								}
								// When root and child agree, rollback follows their shared value;
								// a disagreeing child leaves rollback as it was set from the root.
								if(flag != null && tccTransactionCommitInfo.getFlag() != null && tccTransactionNodeInfo.getFlag() != null && tccTransactionCommitInfo.getFlag().booleanValue() == tccTransactionNodeInfo.getFlag().booleanValue()){
									if(flag){
										rollback = false;
									} else {
										rollback = true;
									}
								}
								tccTransactionCommitInfo.getNodes().add(tccTransactionNodeInfo);
							}
						}
						
						// The filters are exclusive and checked in order: check wins over
						// onlyRollback, which wins over running; with none set, every row of the
						// page is kept. Filtering comes after paging, so rejected rows still use
						// up limit, and a page can hold fewer rows.
						if(check){
							if(maybeError){
								ls.add(tccTransactionCommitInfo);
							}
						} else if(onlyRollback != null){
							if(onlyRollback){
								if(rollback){
									ls.add(tccTransactionCommitInfo);
								}
							} else if(!rollback && tccTransactionCommitInfo.getFlag() != null){
								ls.add(tccTransactionCommitInfo);
							}
						} else if(running){
							if(maybeRun){
								ls.add(tccTransactionCommitInfo);
							}
						} else {
							ls.add(tccTransactionCommitInfo);
						}
					}
				} else {
					queryParam.setTotal(0);
				}
				// Moves start past this address's children; for example, start 30 with 25 children
				// leaves 5 for the next address.
				start = Math.max(0, start - size);
			}
		}
		return ls;
	}
}
