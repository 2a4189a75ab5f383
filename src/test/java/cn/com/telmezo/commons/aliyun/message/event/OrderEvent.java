/*
 * Test event whose getters return the constructor values unchanged, so a test chooses the queue,
 * topic, tag and isTopic route directly, plus an order number to identify the message.
 */
package cn.com.telmezo.commons.aliyun.message.event;

/**
 * An event of the tests: its route (queue, or topic and tag) and one business field.
 */
public class OrderEvent extends Event {

	private static final long serialVersionUID = 1L;

	private String queueName;
	private String topicName;
	private String tag;
	private boolean topic;
	private String orderNo;

	/**
	 * Argument order is order number, queue, topic, tag, then isTopic; unused routes are passed as
	 * null.
	 */
	public OrderEvent(String orderNo, String queueName, String topicName, String tag, boolean topic) {
		this.orderNo = orderNo;
		this.queueName = queueName;
		this.topicName = topicName;
		this.tag = tag;
		this.topic = topic;
	}

	@Override
	public String getQueueName() {
		return queueName;
	}

	@Override
	public String getTopicName() {
		return topicName;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public boolean isTopic() {
		return topic;
	}

	public String getOrderNo() {
		return orderNo;
	}
}
