/*
 * Runs one cluster's event receiver against an embedded Kafka broker and checks what its listeners
 * see and what lands in its idempotent tables. Each test registers a listener that records every
 * OrderPaid it gets and publishes raw JSON records with its own producer. It then waits until the
 * last event's tracker shows up and compares the listener's list with the tracker_ column of the
 * global or cluster idempotent store. The Spring context, with its broker and database, comes from
 * KafkaEventBeans and is thrown away after the class.
 */
package cn.com.telmezo.commons.domain.event;

import static cn.com.telmezo.commons.domain.event.KafkaEventBeans.await;
import static cn.com.telmezo.commons.domain.event.KafkaEventBeans.clientProps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.core.util.UUID;
import cn.com.telmezo.commons.domain.event.EventDispatcherTest.OrderPaid;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainFactoryImpl;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Cluster i10recv, with its event tables in database i10_recv, receives the events that another
 * cluster sent to the global topic and to this cluster's topic.
 */
@RunWith(SpringRunner.class)
@DirtiesContext
@ContextConfiguration(classes = EventReceiveTest.Config.class)
public class EventReceiveTest {

	private static final String GLOBAL = "event-dispatcher-global-topic";

	/**
	 * Ends with the same cluster name, i10recv, that Config passes to the dispatcher.
	 */
	private static final String CLUSTER = "event-dispatcher-cluster-topic-i10recv";

	@Configuration
	static class Config extends KafkaEventBeans {
		Config() {
			// The database name i10_recv is not test, so Database creates it at start and drops it
			// when the context closes.
			super("i10_recv", "i10recv");
		}
	}

	@Autowired
	private EventDispatcher dispatcher;

	@Autowired
	private EmbeddedKafka kafka;

	@Autowired
	private BaseDomainFactoryImpl factory;

	@Autowired
	private TransactionTemplate tx;

	@Autowired
	private DataSource dataSource;

	/**
	 * Filled on the receiving side while the test thread polls it, hence a copy-on-write list;
	 * JUnit makes a new test instance, and so a fresh list, for each test.
	 */
	private final List<OrderPaid> received = new CopyOnWriteArrayList<>();

	private final EventListener listener = e -> {
		// The event is recorded before the throw, so a failing event still appears in the received
		// list.
		received.add((OrderPaid) e);
		if ("boom".equals(((OrderPaid) e).getOrderId())) {
			throw new IllegalStateException("listener fails");
		}
	};

	@Before
	public void listen() {
		// The dispatcher lives in the class's shared context while each test has its own instance,
		// so the listener is added here and removed after, and no earlier test's list keeps
		// receiving.
		dispatcher.addEventListener(OrderPaid.class, listener);
	}

	@After
	public void stopListening() {
		dispatcher.removeEventListener(OrderPaid.class, listener);
	}

	private OrderPaid event(String orderId) {
		OrderPaid e = new OrderPaid(orderId);
		// The random part keeps trackers distinct across the tests, which share the same
		// idempotent tables.
		e.setTracker("i10-" + orderId + "-" + UUID.randomUUID());
		e.global().cluster();
		return e;
	}

	/** Sends the events' JSON as another cluster's outgoing handler does. */
	private void send(String topic, Event... events) {
		// Closing the producer at the end of the try waits for the sends still pending, so the
		// records are on the broker when send returns.
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(clientProps(kafka))) {
			for (Event e : events) {
				// Every record has the same key, so all of one call's records go to one partition
				// in the order sent.
				producer.send(new ProducerRecord<>(topic, "i10other", new Gson().toJson(e)));
			}
		}
	}

	private void awaitReceived(Event event) throws InterruptedException {
		// Checks every 100 ms, for up to 15 seconds, whether any received event carries this
		// tracker.
		await(event.getTracker(), () -> received.stream().anyMatch(r -> r.getTracker().equals(event.getTracker())));
	}

	private List<String> idempotent(String scope) {
		return new JdbcTemplate(dataSource).queryForList("select tracker_ from event_idempotent_" + scope + "_store", String.class);
	}

	@Test
	public void recordsAndDispatchesEachEventOnce() throws Exception {
		OrderPaid global = event("g1"), again = event("g2"), cluster = event("c1");

		// global is sent twice in a row; the assertions below expect it dispatched once and
		// recorded once.
		send(GLOBAL, global, global, again);
		send(CLUSTER, cluster);

		// again was sent after both copies of global under the same key, so it is the last record
		// of that topic to wait for.
		awaitReceived(again);
		awaitReceived(cluster);
		assertEquals(Arrays.asList("c1", "g1", "g2"), received.stream().map(OrderPaid::getOrderId).sorted().collect(Collectors.toList()));
		// Exactly two trackers in the global store: the duplicate copy added no row.
		assertEquals(new HashSet<>(Arrays.asList(global.getTracker(), again.getTracker())), new HashSet<>(idempotent("global")));
		assertTrue(idempotent("cluster").contains(cluster.getTracker()));
	}

	@Test
	public void skipsItsOwnEventsAndForgetsOnesWhoseListenerFailed() throws Exception {
		OrderPaid own = event("own"), boom = event("boom"), after = event("after");
		// an event that this cluster published itself
		EventStore row = new EventStore();
		row.init();
		row.setTracker(own.getTracker());
		row.setEventClazzName(OrderPaid.class.getName());
		row.setContent(new Gson().toJson(own));
		// Persisted in its own transaction before anything is sent, so the row exists when the
		// receiver reads own.
		tx.execute(s -> factory.create(row));

		send(CLUSTER, own, boom, after);

		awaitReceived(after);
		// own never reaches the listener, and the expected order is the send order of the
		// remaining two.
		assertEquals(Arrays.asList("boom", "after"), received.stream().map(OrderPaid::getOrderId).collect(Collectors.toList()));
		assertTrue(idempotent("cluster").contains(after.getTracker()));
		// boom reached the listener, but because the listener threw, no idempotent row was kept
		// for it.
		assertFalse(idempotent("cluster").contains(boom.getTracker()));
		assertFalse(idempotent("cluster").contains(own.getTracker()));
	}
}
