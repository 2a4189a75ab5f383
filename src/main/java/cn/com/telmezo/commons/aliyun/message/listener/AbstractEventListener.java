/*
 * Base class for MNS queue consumers: a subclass implements handle(), usually by calling
 * defaultHandle with the event class, queue name and a Handler. defaultHandle pops one message,
 * deserializes it with Kryo into the given Event subclass, runs the handler and then deletes the
 * message by its receipt handle. popEvent stores the MNSClient in a field that deleteEvent reuses,
 * so deleteEvent must follow a popEvent on the same instance. The CloudAccount has to be injected
 * through setCloudAccount before any call.
 */
package cn.com.telmezo.commons.aliyun.message.listener;

import cn.com.telmezo.commons.aliyun.message.event.Event;
import cn.com.telmezo.commons.core.util.ext.serialize.KryoSerializer;
import cn.com.telmezo.commons.spring.SpringServiceFactory;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.google.gson.Gson;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class AbstractEventListener {

	protected CloudAccount cloudAccount;

	private static final Log log = LogFactory.getLog(AbstractEventListener.class);

	public interface Handler {
		public void handle(Event event);
	}

	private MNSClient client;

	public abstract void handle();

	/**
	 * Returns null when the queue yields no message, when the body is null, or when any step
	 * throws.
	 */
	public <T extends Event> T popEvent(Class<T> clazz, String queueName) {
		T event = null;
		Message msg = null;
		client = getClient();
		try {
			CloudQueue queue = client.getQueueRef(queueName);
			msg = queue.popMessage();
			if (msg != null) {

				byte[] body = msg.getMessageBodyAsBytes();
				if (null != body) {
					event = KryoSerializer.deserialize(clazz,body);
					// The receipt handle is copied onto the event so deleteEvent can remove
					// exactly this popped message.
					event.setReceiptHandle(msg.getReceiptHandle());
				}
				if (log.isInfoEnabled()) {
					log.info("获取event成功,queueName: " + queueName + "  消息id  : " + msg.getMessageId());
				}
			}
		} catch (Exception e) {
			log.error(new Gson().toJson(e.getStackTrace()) + new Gson().toJson(msg), e);
		}
		return event;
	}

	public void deleteEvent(Event event, String queueName) {
		// Up to three delete attempts; the counter starts at 2 because it only numbers the retries
		// in the log text.
		int attempt = 2;
		CloudQueue queue = null;
		try {
			queue = client.getQueueRef(queueName);
			queue.deleteMessage(event.getReceiptHandle());
			log.info("业务逻辑完成,消息移除成功! event信息: " + event.toString());
		} catch (Exception e) {
			log.info("消息移除失败,异常信息:" + e.getMessage() + "  正在尝试第" + (attempt++) + "次移除..");
			try {
				// Retries happen only when the queue reference was obtained; if getQueueRef itself
				// failed, queue is null and nothing more is tried.
				if (queue != null) {
					queue.deleteMessage(event.getReceiptHandle());
					log.info("业务逻辑完成,消息移除成功! event信息: " + event.toString());
				}
			} catch (Exception e2) {
				log.info("消息移除失败,异常信息:" + e2.getMessage() + "  正在尝试第" + (attempt++) + "次移除..");
				try {
					if (queue != null) {
						queue.deleteMessage(event.getReceiptHandle());
						log.info("业务逻辑完成,消息移除成功! event信息: " + event.toString());
					}
				} catch (Exception e3) {
					log.info("消息移除失败。异常信息:" + e3.getMessage() + "请联系系统管理员！业务信息:" + event.toString());
				}
			}
		}
	}

	public <T extends Event> void defaultHandle(Class<T> clazz, String queueName, Handler handler) {

		// 获取消息
		T event = this.popEvent(clazz, queueName);
		// Nothing to process: the queue was empty or the pop failed.
		if (event == null) {
			return;
		}
		try {
			// 业务操作
			handler.handle(event);
			// 移除消息
			deleteEvent(event, queueName);
		} catch (Exception e) {
			log.error("消费者业务逻辑出现异常,异常信息:" + e.getMessage() + "  event参数:" + event.toString(), e);
		}
	}

	@Deprecated
	private void executeInNewTransaction(CommitCallback commit, RollbackCallback rollback) {
		PlatformTransactionManager transactionManager = SpringServiceFactory.get()
				.getService(PlatformTransactionManager.class, "transactionManager");

		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			commit.invoke();
			transactionManager.commit(status);
			log.info("消息消费正常,业务代码执行完成！");
		} catch (Exception e) {
			if (rollback != null) {
				rollback.invoke();
			}
			transactionManager.rollback(status);
			log.error("业务异常或删除队列消息失败,数据库操作回滚！" + e.getMessage());
		}
	}

	public interface RollbackCallback {
		public void invoke();
	}

	public interface CommitCallback {
		public void invoke();
	}

	private MNSClient getClient() {
		try {
			return cloudAccount.getMNSClient();
		} catch (Exception e) {
			log.error("阿里消息账号获取异常!");
			return null;
		}
	}

	public void setCloudAccount(CloudAccount cloudAccount) {
		this.cloudAccount = cloudAccount;
	}
}
