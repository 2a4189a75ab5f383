/*
 * Sends Event objects to Aliyun MNS: dispatch checks isTopic and either puts a Kryo-serialized
 * event on the named queue or publishes it, serialized the same way, to the named topic with an
 * optional tag. Both paths get an MNSClient from the injected CloudAccount on each call, so
 * setCloudAccount must run before dispatching. Send failures are logged rather than rethrown. A
 * Spring @PostConstruct hook stores the instance in a static field so code outside the container
 * can reach it through get().
 */
package cn.com.telmezo.commons.aliyun.message.dispatcher;

import cn.com.telmezo.commons.aliyun.message.event.Event;
import cn.com.telmezo.commons.core.util.ext.serialize.KryoSerializer;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.Base64TopicMessage;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.TopicMessage;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventDispatcher{

	protected CloudAccount cloudAccount;

	private static final Log log = LogFactory.getLog(EventDispatcher.class);

	public void dispatch(Event event) {
		if (event.isTopic()) {
			// 按照主题发送消息
			publishTopicMessage(event);
		} else {
			// 以队列的形式发送消息
			publishQueueMessage(event);
		}
	}

	// 按照队列的形式发送消息
	private void publishQueueMessage(Event event) {
		MNSClient client = getClient();
		try {
			if (StringUtils.isEmpty(event.getQueueName())) {
				log.error("队列名称不能为空" + event.toString());
			}
			CloudQueue queue = client.getQueueRef(event.getQueueName());
			// The whole event, routing fields included, becomes the message body; the listener
			// side turns it back into an event with the same serializer.
			byte[] body = KryoSerializer.serialize(event);// 序列化消息
			Message msg = new Message(body);
			queue.putMessage(msg);
			if (log.isInfoEnabled()) {
				log.info("消息发送至队列成功,待消费。  队列: " + event.getQueueName());
			}
		} catch (Exception e) {
			log.error("消息发送至队列失败,异常信息:" + e.getMessage() + "  参数 : " + event.toString());
		}
	}

	// 按照主题的形式发送消息
	private void publishTopicMessage(Event event) throws ServiceException {
		MNSClient client = getClient();
		try {
			if (StringUtils.isEmpty(event.getTopicName())) {
				log.error("主题名称不能为null,推送主题消息失败！" + event.toString());
			}
			CloudTopic topic = client.getTopicRef(event.getTopicName());
			// The body is raw serialized bytes, so the Base64 variant of TopicMessage carries it;
			// the tag is set only when non-empty.
			TopicMessage msg = new Base64TopicMessage();
			byte[] body = KryoSerializer.serialize(event);// 序列化消息
			if (StringUtils.isNotEmpty(event.getTag())) {
				msg.setMessageTag(event.getTag());
			}
			msg.setMessageBody(body);
			// publishMessage returns the sent message, which supplies the id logged below.
			msg = topic.publishMessage(msg);
			if (log.isInfoEnabled()) {
				log.info("推送主题消息成功！ 主题名称: " + event.getTopicName() + "  消息id: " + msg.getMessageId());
			}
		} catch (ServiceException se) {
			log.error("推送主题消息失败！异常信息:" + se.getMessage() + "  主题名称: " + event.getTopicName(), se);
		} catch (Exception e) {
			log.error("推送主题消息失败！异常信息:" + e.getMessage() + "  主题名称: " + event.getTopicName());
		}
	}

	/******************************* 以下代码为单例模式使用 ******************************
	 ********************************************************************************/

	/**
	 * 持有对象
	 */
	private volatile static EventDispatcher dispatcher;

	/**
	 * 用于spring的注解，使初向dispatcher属性中注入对象
	 */
	@PostConstruct
	public void init() {
		// Only the last instance initialized is kept; get() returns null until some instance has
		// been initialized.
		dispatcher = this;
	}

	/**
	 * 返回该单例对象
	 */
	public static EventDispatcher get() {
		return dispatcher;
	}

	private MNSClient getClient() {
		try {
			return cloudAccount.getMNSClient();
		} catch (Exception e) {
			log.error("阿里消息账号获取异常");
			return null;
		}
	}

	public void setCloudAccount(CloudAccount cloudAccount) {
		this.cloudAccount = cloudAccount;
	}
}
