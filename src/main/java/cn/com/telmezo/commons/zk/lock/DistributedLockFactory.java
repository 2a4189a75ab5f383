/*
 * Hands out DistributedLock instances that share one ZkClient, which is built lazily from the
 * injected config on the first getLock call. init runs after construction and publishes this
 * instance through the static get(), which returns null until then. setConfig must come before the
 * first getLock.
 */
package cn.com.telmezo.commons.zk.lock;

import javax.annotation.PostConstruct;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.SerializableSerializer;

public class DistributedLockFactory {
	
	private static DistributedLockFactory factory;
	
	private DistributedLockConfig config;
	
	private volatile ZkClient zkClient;
	
	@PostConstruct
	public void init() {
		factory = this;
	}
	
	public void setConfig(DistributedLockConfig config) {
		this.config = config;
	}
	
	public static DistributedLockFactory get() {
		return factory;
	}
	
	public DistributedLock getLock(String lockType, String lockName) {
		return getLock(lockType, lockName, true);
	}
	
	public DistributedLock getLock(String lockType, String lockName, boolean write) {
		
		if (zkClient == null) {
			synchronized (this) {
				if (zkClient == null) {
					// Double-checked locking on the volatile field ensures that concurrent first
					// calls build only one client.
					this.zkClient = new ZkClient(config.getAddress(), config.getSessionTimeout(), config.getConnectionTimeout(), new SerializableSerializer());
				}
			}
		}
		
		return new DistributedLock(config, zkClient, lockType, lockName, write);
		
	}

}
