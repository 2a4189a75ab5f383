/*
 * Starts an MnsStandIn service and a Spring context whose EventDispatcher bean uses a CloudAccount
 * pointing at it. The tests subscribe queues to topics with the MNS client, dispatch OrderEvents
 * and pop queues to see where each event landed. Popped bodies are read back with KryoSerializer.
 * The tests check routing by isTopic, a dispatch nested inside another, and that send failures
 * stay inside dispatch. The context and service are stopped once after all tests.
 */
package cn.com.telmezo.commons.aliyun.message.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.com.telmezo.commons.aliyun.message.event.OrderEvent;
import cn.com.telmezo.commons.core.util.ext.serialize.KryoSerializer;
import cn.com.telmezo.commons.stubs.MnsStandIn;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.SubscriptionMeta;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * EventDispatcher as a Spring bean whose CloudAccount points at the MNS stand-in.
 */
public class EventDispatcherTest {

	private static MnsStandIn mns;
	private static AnnotationConfigApplicationContext context;
	private static MNSClient client;

	@Configuration
	static class Wiring {
		@Bean
		public CloudAccount cloudAccount() {
			// The endpoint is read when the context builds this bean, so mns must be started
			// before the context is created.
			return new CloudAccount("test-id", "test-key", mns.endpoint());
		}

		@Bean
		public EventDispatcher eventDispatcher(CloudAccount cloudAccount) {
			EventDispatcher dispatcher = new EventDispatcher();
			dispatcher.setCloudAccount(cloudAccount);
			return dispatcher;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Order matters: the service first, then the context whose beans read its endpoint.
		mns = new MnsStandIn();
		context = new AnnotationConfigApplicationContext(Wiring.class);
		// One client taken from the context's account is shared by all tests for subscribing and
		// popping.
		client = context.getBean(CloudAccount.class).getMNSClient();
	}

	@AfterClass
	public static void stop() {
		// Closed before the service stops, so beans shut down while the endpoint still answers.
		context.close();
		mns.stop();
	}

	/**
	 * Subscribes the queue to the topic, with an optional filter tag; SIMPLIFIED format is used so
	 * the queue gets the body as published, which orderNoIn decodes as an OrderEvent.
	 */
	private static void subscribe(String topic, String queue, String filterTag) {
		CloudTopic ref = client.getTopicRef(topic);
		SubscriptionMeta meta = new SubscriptionMeta();
		meta.setSubscriptionName(queue);
		meta.setEndpoint(ref.generateQueueEndpoint(queue));
		meta.setFilterTag(filterTag);
		meta.setNotifyContentFormat(SubscriptionMeta.NotifyContentFormat.SIMPLIFIED);
		ref.subscribe(meta);
	}

	private static String orderNoIn(String queue) {
		// A queue with no message gives null, which the tests use to show that nothing arrived.
		Message msg = client.getQueueRef(queue).popMessage();
		return msg == null ? null : KryoSerializer.deserialize(OrderEvent.class, msg.getMessageBodyAsBytes()).getOrderNo();
	}

	@Test
	public void dispatchSendsTheEventToItsQueueOrToItsTopicWithItsTag() {
		// The static accessor is checked to return the context's bean, so later tests can dispatch
		// through it.
		EventDispatcher dispatcher = EventDispatcher.get();
		assertSame(context.getBean(EventDispatcher.class), dispatcher);
		subscribe("order-topic", "paid-orders", "paid");

		// isTopic false: the event goes straight to queue "orders".
		dispatcher.dispatch(new OrderEvent("A-1", "orders", null, null, false));
		// isTopic true: it is published to "order-topic" with tag "paid", and the subscription
		// filtered on "paid" puts it into "paid-orders".
		dispatcher.dispatch(new OrderEvent("A-2", null, "order-topic", "paid", true));

		assertEquals("A-1", orderNoIn("orders"));
		assertEquals("A-2", orderNoIn("paid-orders"));
	}

	@Test
	public void isTopicAlonePicksTheRoute() {
		subscribe("route-topic", "route-subscriber", null);

		// Both a queue and a topic are set; isTopic true sends it only to the topic, so
		// "route-queue" stays empty.
		EventDispatcher.get().dispatch(new OrderEvent("B-1", "route-queue", "route-topic", null, true));
		assertEquals("B-1", orderNoIn("route-subscriber"));
		assertNull(orderNoIn("route-queue"));

		// The same route with isTopic false reaches only the queue, and the topic's subscriber
		// stays empty.
		EventDispatcher.get().dispatch(new OrderEvent("B-2", "route-queue", "route-topic", null, false));
		assertEquals("B-2", orderNoIn("route-queue"));
		assertNull(orderNoIn("route-subscriber"));
	}

	/** A topic event whose tag is read while the dispatcher publishes it: it dispatches another topic's event then. */
	static class TagDispatchesFirst extends OrderEvent {
		private static final long serialVersionUID = 1L;
		/**
		 * Transient so the nested event is not serialized into the message body.
		 */
		private transient OrderEvent first;

		TagDispatchesFirst(String orderNo, String topicName, OrderEvent first) {
			super(orderNo, null, topicName, null, true);
			this.first = first;
		}

		@Override
		public String getTag() {
			// Dispatches the nested event only once: the field is cleared before the call, so a
			// second getTag returns the tag without dispatching again.
			if (first != null) {
				OrderEvent other = first;
				first = null;
				EventDispatcher.get().dispatch(other);
			}
			return super.getTag();
		}
	}

	@Test
	public void eachTopicEventGoesToItsOwnTopicWhileAnotherIsPublished() {
		subscribe("first-topic", "first-subscriber", null);
		subscribe("second-topic", "second-subscriber", null);

		// Publishing D-1 reads its tag, which first dispatches D-2 to "second-topic"; each must
		// still reach its own topic's subscriber.
		EventDispatcher.get().dispatch(new TagDispatchesFirst("D-1", "first-topic", new OrderEvent("D-2", null, "second-topic", null, true)));

		// D-2 arrives in second-subscriber and D-1 in first-subscriber, and the final null shows
		// D-1 did not land in second-subscriber as well.
		assertEquals("D-2", orderNoIn("second-subscriber"));
		assertEquals("D-1", orderNoIn("first-subscriber"));
		assertNull(orderNoIn("second-subscriber"));
	}

	@Test
	public void sendFailuresAreNotRethrown() throws Exception {
		MnsStandIn stopped = new MnsStandIn();
		// A service stopped before use gives an endpoint that refuses sends.
		stopped.stop();
		EventDispatcher unreachable = new EventDispatcher();
		unreachable.setCloudAccount(new CloudAccount("test-id", "test-key", stopped.endpoint()));
		// Both the queue send and the topic publish fail, and the test passes only if dispatch
		// swallows those errors.
		unreachable.dispatch(new OrderEvent("C-1", "failed-orders", null, null, false));
		unreachable.dispatch(new OrderEvent("C-2", null, "order-topic", "paid", true));

		EventDispatcher noAccount = new EventDispatcher();
		// A dispatcher with no account must also return without throwing.
		noAccount.dispatch(new OrderEvent("C-3", "failed-orders", null, null, false));
		// Nothing reached "failed-orders", as no send succeeded.
		assertNull(orderNoIn("failed-orders"));
	}
}
