/*
 * Plain bean of ZooKeeper address and timeouts in milliseconds. Values are set through the setters
 * and read by whatever builds the lock client; int fields left unset stay 0.
 */
package cn.com.telmezo.commons.zk.lock;

/**
 * 分布式锁配置, 作为DistributedLockFactory的config属性注入
 */
public class DistributedLockConfig {
	
	/**
	 * zk地址, 如127.0.0.1:2181
	 */
	private String address;
	
	/**
	 * 会话超时时间(毫秒), 也是lock()等待锁的最长时间
	 */
	private int sessionTimeout;
	
	/**
	 * 连接超时时间(毫秒)
	 */
	private int connectionTimeout;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
}
