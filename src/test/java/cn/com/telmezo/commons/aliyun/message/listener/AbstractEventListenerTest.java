/*
 * Starts an MnsStandIn service and a Spring context holding an OrderListener bound to it. Each
 * test puts a raw message into a queue, points the shared listener at that queue and a handler,
 * and runs handle() once. It then checks what the handler got and how many messages MnsStandIn
 * still holds.
 */
package cn.com.telmezo.commons.aliyun.message.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.aliyun.message.event.Event;
import cn.com.telmezo.commons.aliyun.message.event.OrderEvent;
import cn.com.telmezo.commons.core.util.ext.serialize.KryoSerializer;
import cn.com.telmezo.commons.stubs.MnsStandIn;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A listener bean pulling OrderEvents from a queue of the MNS stand-in through defaultHandle.
 */
public class AbstractEventListenerTest {

	private static MnsStandIn mns;
	private static AnnotationConfigApplicationContext context;

	/** Hands each event to the handler the test sets. */
	public static class OrderListener extends AbstractEventListener {

		/**
		 * Package-private and reassigned by each test before handle(), since all tests share one
		 * bean.
		 */
		String queueName;
		Handler handler;

		@Override
		public void handle() {
			// defaultHandle takes the event class, the queue to read and the handler, and decodes
			// bodies as that class.
			defaultHandle(OrderEvent.class, queueName, handler);
		}
	}

	@Configuration
	static class Wiring {
		@Bean
		public CloudAccount cloudAccount() {
			return new CloudAccount("test-id", "test-key", mns.endpoint());
		}

		@Bean
		public OrderListener orderListener(CloudAccount cloudAccount) {
			OrderListener listener = new OrderListener();
			listener.setCloudAccount(cloudAccount);
			return listener;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		mns = new MnsStandIn();
		context = new AnnotationConfigApplicationContext(Wiring.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
		mns.stop();
	}

	private static OrderListener listener(String queueName, AbstractEventListener.Handler handler) {
		// Always returns the same singleton bean, so settings from one test remain until the next
		// test changes them.
		OrderListener listener = context.getBean(OrderListener.class);
		listener.queueName = queueName;
		listener.handler = handler;
		return listener;
	}

	private static void send(String queueName, byte[] body) throws Exception {
		// Writes the raw body without any encoding, so a test controls exactly which bytes the
		// listener reads.
		context.getBean(CloudAccount.class).getMNSClient().getQueueRef(queueName).putMessage(new Message(body));
	}

	@Test
	public void defaultHandleReceivesDecodesHandsOverAndDeletes() throws Exception {
		send("orders", KryoSerializer.serialize(new OrderEvent("A-1", "orders", null, null, false)));
		List<Event> handled = new ArrayList<>();
		// handled::add records every event the listener passes to the handler.
		OrderListener listener = listener("orders", handled::add);

		listener.handle();
		assertEquals(1, handled.size());
		assertEquals("A-1", ((OrderEvent) handled.get(0)).getOrderNo());
		// The listener sets the receipt handle from the received message before handing the event
		// over.
		assertNotNull(handled.get(0).getReceiptHandle());
		// A handled message is deleted, leaving the queue empty.
		assertEquals(0, mns.size("orders"));

		// A second run on the empty queue hands nothing over, so the count stays at 1.
		listener.handle();
		assertEquals(1, handled.size());
	}

	@Test
	public void failuresLeaveTheMessageInTheQueue() throws Exception {
		send("failing-orders", KryoSerializer.serialize(new OrderEvent("B-1", "failing-orders", null, null, false)));
		// A handler that throws must not cause deletion, so the message remains in the queue.
		listener("failing-orders", event -> {
			throw new IllegalStateException("business failure");
		}).handle();
		assertEquals(1, mns.size("failing-orders"));

		// Three bytes that do not deserialize as an OrderEvent: the handler is never called and
		// the message also remains.
		send("garbled-orders", new byte[] { 1, 2, 3 });
		List<Event> handled = new ArrayList<>();
		listener("garbled-orders", handled::add).handle();
		assertTrue(handled.isEmpty());
		assertEquals(1, mns.size("garbled-orders"));
	}
}
