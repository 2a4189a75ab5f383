/*
 * Holds the connection and timing settings for the distributed-transaction code; each field keeps
 * its default value until its setter is called.
 */
package cn.com.telmezo.commons.zk.tx;

import cn.com.telmezo.commons.core.util.StringUtils;

import java.util.List;

public class DistributedTransactionConfig {
	
	private List<String> addressList;
	
	private int connectionTimeout = 10000;
	
	private int sessionTimeout = 300000;
	
	/**
	 * The field name starts with a capital letter, so setTxIdGetTimeout can assign it without
	 * "this." because its parameter name differs only in case.
	 */
	private int TxIdGetTimeout = 5;
	
	private int readCommitFlagInterval = 500;
	
	private int transactionTimeout = 60;
	
	private boolean startTcc = false;

	public List<String> getAddressList() {
		return addressList;
	}

	public void setAddressList(String addressList) {
		// The setter takes a single string and stores the list that StringUtils.split makes from
		// it, so the getter returns a List while the setter accepts a String. The separators used
		// are whatever split applies.
		this.addressList = StringUtils.split(addressList);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getTxIdGetTimeout() {
		return TxIdGetTimeout;
	}

	public void setTxIdGetTimeout(int txIdGetTimeout) {
		TxIdGetTimeout = txIdGetTimeout;
	}

	public boolean isStartTcc() {
		return startTcc;
	}

	public void setStartTcc(boolean startTcc) {
		this.startTcc = startTcc;
	}

	public int getReadCommitFlagInterval() {
		return readCommitFlagInterval;
	}

	public void setReadCommitFlagInterval(int readCommitFlagInterval) {
		this.readCommitFlagInterval = readCommitFlagInterval;
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public void setTransactionTimeout(int transactionTimeout) {
		this.transactionTimeout = transactionTimeout;
	}
	
}
