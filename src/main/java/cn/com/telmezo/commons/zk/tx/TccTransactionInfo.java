/*
 * Holds the identity of one TCC transaction and, for a participant, waits for the committer's
 * outcome. The outcome can arrive three ways, each ending in handleTccCommitFlag: a ZooKeeper
 * data-change event on txRootPath, a reread after a reconnect or a new session, and run(), which
 * polls the flag on the coordinator's executor. handleTccCommitFlag sets rollback, releases the
 * latch, unsubscribes both listeners and removes the transaction's invoker from the coordinator's
 * map. All of this needs TccTransactionCoordinator.get() to be initialised, and needs
 * currentAddress and txRootPath to be set before commit() registers the info.
 */
package cn.com.telmezo.commons.zk.tx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.Watcher;

/**
 * TCC事务信息
 */
public class TccTransactionInfo implements IZkDataListener, IZkStateListener, Runnable{
	
	/**
	 * 当前地址
	 */
	private volatile String currentAddress;
	
	/**
	 * 分布式事务ID
	 */
	private volatile String distributedTransactionId;
	
	/**
	 * TCC-try方法名称
	 */
	private volatile String methodName;
	
	/**
	 * 事务结点id
	 */
	private volatile String txNodeId;
	
	/**
	 * TCC事务控制倒数'门闩'
	 */
	private final CountDownLatch tccTransactionCountDownLatch = new CountDownLatch(1);
	
	/**
	 * 是否为事务提交者
	 */
	private volatile boolean committer;
	
	/**
	 * 是否回滚，
	 * null表示当前TCC事务未有状态，
	 * true表示回滚，
	 * false表示提交
	 */
	private volatile Boolean rollback = null;
	
	/**
	 * 事务根路径，即事务'id'结点全路径，如/tx/coordinator/tx_id/#########
	 */
	private volatile String txRootPath = null;
	
	public String getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(String currentAddress) {
		this.currentAddress = currentAddress;
	}

	public String getDistributedTransactionId() {
		return distributedTransactionId;
	}

	public void setDistributedTransactionId(String distributedTransactionId) {
		this.distributedTransactionId = distributedTransactionId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getTxNodeId() {
		return txNodeId;
	}

	public void setTxNodeId(String txNodeId) {
		this.txNodeId = txNodeId;
	}

	public CountDownLatch getTccTransactionCountDownLatch() {
		return tccTransactionCountDownLatch;
	}

	public boolean isCommitter() {
		return committer;
	}

	public void setCommitter(boolean committer) {
		this.committer = committer;
	}

	/**
	 * With no flag yet, before the committer decides or after the poller timed out, this reads as
	 * rollback: a transaction whose flag never comes is rolled back.
	 */
	public boolean isRollback() {
		return rollback == null || rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}
	
	public String getTxRootPath() {
		return txRootPath;
	}

	public void setTxRootPath(String txRootPath) {
		this.txRootPath = txRootPath;
	}

	@Override
	public void handleDataChange(String dataPath, Object data) throws Exception {
		// 处理事务提交标记
		this.handleTccCommitFlag(data);
	}
	
	/**
	 * Null data means no outcome yet, so it returns without unsubscribing and the listeners and
	 * poller keep waiting. Any other data must be a Boolean, as written by the coordinator's
	 * commit() and rollback(): true counts the latch down as a commit, false as a rollback.
	 * Several paths can call it, and a later call sets rollback again and repeats the cleanup.
	 */
	private void handleTccCommitFlag(Object data){
		if(data == null){
			return;
		}
		
		// 更新TCC提交标记
		if ((Boolean)data) {
			// 提交
			rollback = false;
			// rollback is set before the count-down, so a thread released from await() sees the
			// outcome.
			tccTransactionCountDownLatch.countDown();
		} else {
			// 回滚
			rollback = true;
			tccTransactionCountDownLatch.countDown();
		}
		
		// 取消事务提交标记数据订阅
		ZkClient zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(this.currentAddress);
		// Unsubscribing stops further events; the poller ends by itself once rollback is set.
		zkClient.unsubscribeDataChanges(this.txRootPath, this);
		zkClient.unsubscribeStateChanges(this);
		
		// 删除invoker
		TccTransactionCoordinator.getInvokerMap().remove(this.distributedTransactionId);
	}

	@Override
	public void handleDataDeleted(String dataPath) throws Exception {
		// do nothing
	}

	@Override
	public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
		// The flag is reread only on reconnect, since a change made while disconnected raises no
		// event.
		if (Watcher.Event.KeeperState.SyncConnected.equals(state)) {
			// 同步
			ZkClient zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(this.currentAddress);
			Object data = zkClient.readData(this.txRootPath);
			this.handleTccCommitFlag(data);
		}
	}
	
	@Override
	public void handleNewSession() throws Exception {
		// 处理新会话
		ZkClient zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(this.currentAddress);
		Object data = zkClient.readData(this.txRootPath);
		this.handleTccCommitFlag(data);
	}

	@Override
	public void handleSessionEstablishmentError(Throwable error) throws Exception {
		// do nothing
	}
	
	public void run() {
		// The deadline is 1.3 times the transaction timeout, converted to milliseconds: a
		// 10-second timeout gives 13000 ms.
		long timeoutEnd = (long) (System.currentTimeMillis() + (TccTransactionCoordinator.get().getConfig().getTransactionTimeout() * 1000 * 1.3));
		while (!Thread.interrupted()) {
			try {
				// TCC事务提交标记读取超过了超时时间
				if(System.currentTimeMillis() > timeoutEnd){
					// Leaving with rollback still null makes isRollback() report a rollback.
					break;
				}
				
				// Because the sleep comes first, the first read happens one interval after the
				// task starts.
				TimeUnit.MILLISECONDS.sleep(TccTransactionCoordinator.get().getConfig().getReadCommitFlagInterval());
				// 检查标记
				if(rollback == null){
					ZkClient zkClient = TccTransactionCoordinator.get().getOrCreateZkClient(this.currentAddress);
					Object data = zkClient.readData(this.txRootPath);
					this.handleTccCommitFlag(data);
				} else {
					// Once a listener has set rollback, polling stops without another read.
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// 恢复中断标记, 结束轮询
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Other errors, such as a failed read, are printed, and the loop tries again after
				// the next interval.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		sb.append("currentAddress:");
		sb.append(currentAddress);
		sb.append(",");
		
		sb.append("distributedTransactionId:");
		sb.append(distributedTransactionId);
		sb.append(",");
		
		sb.append("methodName: ");
		sb.append(methodName);
		sb.append(",");
		
		sb.append("tccTransactionCountDownLatch:");
		sb.append(tccTransactionCountDownLatch);
		sb.append(",");
		
		sb.append("committer:");
		sb.append(committer);
		sb.append(",");
		
		sb.append("rollback:");
		sb.append(rollback);
		
		sb.append("}");
		
		return sb.toString();
	}
}
