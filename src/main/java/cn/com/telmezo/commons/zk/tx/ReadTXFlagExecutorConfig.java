/*
 * Plain bean of pool sizes, keep-alive in seconds and queue capacity for the thread pool that
 * reads commit flags. Fields are only stored and returned; unset ones stay 0, and the pool that
 * uses them checks their ranges, not this class.
 */
package cn.com.telmezo.commons.zk.tx;

/**
 * 读取TCC事务提交标记的线程池配置, TccTransactionCoordinator.init()据此创建线程池
 */
public class ReadTXFlagExecutorConfig {
	
	/**
	 * 核心线程数
	 */
	private int corePoolSize;
	
	/**
	 * 最大线程数
	 */
	private int maximumPoolSize;
	
	/**
	 * 空闲线程存活时间(秒)
	 */
	private int keepAliveSeconds;
	
	/**
	 * 工作队列容量
	 */
	private int workQueueCount;

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getKeepAliveSeconds() {
		return keepAliveSeconds;
	}

	public void setKeepAliveSeconds(int keepAliveSeconds) {
		this.keepAliveSeconds = keepAliveSeconds;
	}

	public int getWorkQueueCount() {
		return workQueueCount;
	}

	public void setWorkQueueCount(int workQueueCount) {
		this.workQueueCount = workQueueCount;
	}
	
}
