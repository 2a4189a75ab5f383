package cn.com.telmezo.commons.zk.lock;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.CreateMode;

/**
 * Lock built on ZooKeeper sequential ephemeral nodes under
 * /locks/read_write_locks/lock_type_<lockType>/<lockName>. Each waiter watches only its immediate
 * predecessor.
 */
public class DistributedLock implements Lock, IZkChildListener{

	private ZkClient zkClient;

	private DistributedLockConfig config;
	
	private final String root = "/locks";
	
	private final String readWritePath = "/read_write_locks";

	private final String lockIdPrefix = "lock_id_";
	
	private boolean write = true;
	
	private String lockTypePrefix = "lock_type_";
	
	private String lockType;
	
	private String lockName;
	
	private String prevNode;

	private String currentNode;

	private String prevLockId;

	private String currentLockId;

	private volatile CountDownLatch latch;

	public DistributedLock(DistributedLockConfig config, ZkClient zkClient, String lockType, String lockName, boolean write) {
		this.write = write;
		
		this.lockType = lockType;
		
		this.lockName = lockName;
		
		this.zkClient = zkClient;

		this.config = config;
		
		// ZooKeeper creates a node only when its parent exists, so each level is created in order,
		// root first. A level that another process creates at the same time is taken as it is.
		if (!zkClient.exists(root)) {
			zkClient.createPersistent(root, true);
		}
		
		StringBuilder sb = new StringBuilder(128);
		
		sb.append(root);
		
		sb.append(readWritePath);
		
		String readWriteFullpath = sb.toString();
		
		if (!zkClient.exists(readWriteFullpath)) {
			zkClient.createPersistent(readWriteFullpath, true);
		}
		
		sb.append("/");
		
		sb.append(lockTypePrefix);
		
		sb.append(lockType);
		
		String lockTypeFullpath = sb.toString();
		
		if (!zkClient.exists(lockTypeFullpath)) {
			zkClient.createPersistent(lockTypeFullpath, true);
		}
		
		sb.append("/");
		
		sb.append(lockName);
		
		String lockFullpath = sb.toString();
		
		if (!zkClient.exists(lockFullpath))	{
			zkClient.createPersistent(lockFullpath, true);
		}
		
	}
	
	@Override
	public void lock() {
		if (this.createLockNode()) {
			return;
		}

		// Waits in turns of the configured session timeout, in milliseconds, until the lock is held.
		while (!this.waitingForLock(config.getSessionTimeout(), TimeUnit.MILLISECONDS)) {
			// the holder has not released it yet
		}
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		this.lock();
	}

	/**
	 * A failed attempt deletes its node, so it does not block later holders.
	 */
	@Override
	public boolean tryLock() {
		if (this.createLockNode()) {
			return true;
		}
		this.unlock();
		return false;
	}

	private boolean createLockNode() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(root);
		
		sb.append(readWritePath);
		
		sb.append("/");
		
		sb.append(lockTypePrefix);
		
		sb.append(lockType);
		
		sb.append("/");
		
		sb.append(lockName);
		
		String lockBasePath = sb.toString();
		
		sb.append("/");
		
		sb.append(lockIdPrefix);
		
		// Every call creates a new node whose data is the write flag. The node disappears when the
		// session ends.
		currentNode = this.zkClient.create(sb.toString(), write, CreateMode.EPHEMERAL_SEQUENTIAL);
		currentLockId = currentNode.substring(currentNode.lastIndexOf("/") + 1);
		
		List<String> children = this.zkClient.getChildren(lockBasePath);
		// Sequence suffixes are zero-padded, so string order equals creation order. For example,
		// lock_id_0000000001 sorts before lock_id_0000000003 and owns the lock.
		Collections.sort(children);
		String minLock = children.get(0);
		if (minLock.equals(currentLockId)) {
			return true;
		} else {
			// The node just before ours is the one to wait on.
			prevLockId = children.get(children.indexOf(currentLockId) - 1);
			
			prevNode = lockBasePath + "/" + prevLockId;
			return false;
		}
	}

	@Override
	public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
		if (this.createLockNode()) {
			return true;
		}

		if (this.waitingForLock(timeout, unit)) {
			return true;
		}
		this.unlock();
		return false;
	}
	
	private boolean waitingForLock(long timeout, TimeUnit unit) {
		try {
			long deadline = System.nanoTime() + unit.toNanos(timeout);
			String lockBasePath = currentNode.substring(0, currentNode.lastIndexOf("/"));
			while (true) {
				// The subscription is registered before the existence check. If the predecessor
				// is already gone, the children are read again without waiting.
				latch = new CountDownLatch(1);
				this.zkClient.subscribeChildChanges(prevNode, this);
				if (this.zkClient.exists(prevNode) && !latch.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
					latch = null;
					return false;
				}
				latch = null;
				// The predecessor may have been a waiter that gave up: the lock is ours only when
				// our node is now the lowest, else we wait on the node now just before ours.
				List<String> children = this.zkClient.getChildren(lockBasePath);
				Collections.sort(children);
				if (children.get(0).equals(currentLockId)) {
					return true;
				}
				this.zkClient.unsubscribeChildChanges(prevNode, this);
				prevLockId = children.get(children.indexOf(currentLockId) - 1);
				prevNode = lockBasePath + "/" + prevLockId;
			}
		} catch (InterruptedException e) {
			throw new SystemException(e);
		}
	}

	/**
	 * The node is deleted in finally, even if unsubscribing throws. Clearing currentNode makes a
	 * second unlock do nothing.
	 */
	@Override
	public void unlock() {
		try {
			if (StringUtils.isNotEmpty(prevNode)) {
				this.zkClient.unsubscribeChildChanges(prevNode, this);
			}
		} finally {
			if (StringUtils.isNotEmpty(currentNode)) {
				this.zkClient.delete(currentNode);
				currentNode = null;
			}
		}
	}

	@Override
	public Condition newCondition() {
		return null;
	}

	/**
	 * Any notification releases a waiter. The latch is null when no wait is in progress.
	 */
	@Override
	public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
		if (latch != null) {
			latch.countDown();
		}
	}

}
