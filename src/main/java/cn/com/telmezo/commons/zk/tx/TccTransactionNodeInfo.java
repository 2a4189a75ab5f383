/*
 * Serializable record of one participant's child node under a transaction: its id and the Boolean
 * flag read from it, or null when no flag was written.
 */
package cn.com.telmezo.commons.zk.tx;

import java.io.Serializable;

/**
 * TCC事务结点信息
 */
public class TccTransactionNodeInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * 事务结点id
	 */
	private String txNodeId;
	
	/**
	 * 事务标记
	 */
	private Boolean flag;

	public String getTxNodeId() {
		return txNodeId;
	}

	public void setTxNodeId(String txNodeId) {
		this.txNodeId = txNodeId;
	}

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}
	
}
