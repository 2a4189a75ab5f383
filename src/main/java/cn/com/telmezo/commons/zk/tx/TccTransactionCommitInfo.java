/*
 * Serializable record of a distributed transaction: ZooKeeper address, transaction id, a
 * three-state commit flag and the list of node records. It is read and filled through getters and
 * setters.
 */
package cn.com.telmezo.commons.zk.tx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * TCC事务提交信息
 */
public class TccTransactionCommitInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * zk地址
	 */
	private String address;
	
	/**
	 * 分布式事务ID
	 */
	private String txId;
	
	/**
	 * 提交标记: true提交, false回滚, null未决定
	 */
	private Boolean flag;
	
	/**
	 * 各事务结点信息
	 */
	private List<TccTransactionNodeInfo> nodes = new ArrayList<TccTransactionNodeInfo>();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTxId() {
		return txId;
	}

	public void setTxId(String txId) {
		this.txId = txId;
	}

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	/**
	 * Returns the live list and has no setter, so callers add node records through it; the list
	 * starts empty, never null, after construction.
	 */
	public List<TccTransactionNodeInfo> getNodes() {
		return nodes;
	}
	
}
