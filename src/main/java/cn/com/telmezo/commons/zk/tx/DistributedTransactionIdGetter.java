package cn.com.telmezo.commons.zk.tx;

/**
 * 取得外部已经生成的全局交易号的接口
 */
public interface DistributedTransactionIdGetter {

	/**
	 * 取得由外部已经生成的全局交易号
	 * @return 全局交易号
	 */
	String getDistributedTransactionId();
	
}
