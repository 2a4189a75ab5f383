/*
 * Abstract base for messages sent through MNS: subclasses supply the routing, meaning queue or
 * topic name, tag, and which of the two to use.
 */
package cn.com.telmezo.commons.aliyun.message.event;

import java.io.Serializable;

public abstract class Event implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public abstract String getQueueName();

	public abstract String getTopicName();

	public abstract String getTag();
	
	public abstract boolean isTopic();
	
	
	/**
	 * Set by the listener after popping; it is needed to delete the message.
	 */
	private String receiptHandle;

	/******************************************* getter setter *********************************************/
	public String getReceiptHandle() {
		return receiptHandle;
	}

	public void setReceiptHandle(String receiptHandle) {
		this.receiptHandle = receiptHandle;
	}
}
