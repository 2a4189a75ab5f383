/*
 * Follows events through the outbox. Dispatching a cluster or global event in a transaction stores
 * an event_store row, and the outgoing dispatcher sends it to Kafka and updates the row's
 * send_status. The tests read status 4 as sent, 3 as a failed or refused send, and 2 as a row
 * still waiting. KafkaEventBeans, given database test and cluster i10pub, supplies the other
 * autowired beans, such as Kafka, the data source and EventDispatcher. Tests run in name order
 * because the last one releases the other node's lock, and that changes which node takes up stored
 * rows.
 */
package cn.com.telmezo.commons.domain.event;

import static cn.com.telmezo.commons.domain.event.KafkaEventBeans.await;
import static cn.com.telmezo.commons.domain.event.KafkaEventBeans.awaitRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.core.util.UUID;
import cn.com.telmezo.commons.domain.event.EventDispatcherTest.OrderEvent;
import cn.com.telmezo.commons.domain.event.EventDispatcherTest.OrderPaid;
import cn.com.telmezo.commons.domain.event.outgoing.EventOutgoingDispatcher;
import cn.com.telmezo.commons.domain.event.outgoing.OutgoingInfo;
import cn.com.telmezo.commons.domain.event.outgoing.handler.impl.DefaultOutgoingEventStoreHandler;
import cn.com.telmezo.commons.domain.event.outgoing.handler.impl.KafkaOutgoingEventHandler;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.domain.event.store.impl.DefaultNoLocalEventHandler;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainFactoryImpl;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainRepositoryImpl;
import cn.com.telmezo.commons.zk.EmbeddedZooKeeper;
import cn.com.telmezo.commons.zk.lock.DistributedLock;
import cn.com.telmezo.commons.zk.lock.DistributedLockConfig;
import cn.com.telmezo.commons.zk.lock.DistributedLockFactory;

import com.google.gson.Gson;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Cluster i10pub publishes through the event_store outbox in database test, Kafka and the on-duty
 * lock in ZooKeeper. Another node of the cluster is on duty until the last test.
 */
@RunWith(SpringRunner.class)
@DirtiesContext
@ContextConfiguration(classes = EventPublishTest.Config.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventPublishTest {

	@Configuration
	static class Config extends KafkaEventBeans {
		Config() {
			super("test", "i10pub");
		}

		@Bean(destroyMethod = "stop")
		EmbeddedZooKeeper zooKeeper() {
			return new EmbeddedZooKeeper().start();
		}

		@Bean
		DistributedLockFactory lockFactory(EmbeddedZooKeeper zooKeeper) {
			DistributedLockConfig config = new DistributedLockConfig();
			config.setAddress(zooKeeper.getAddress());
			// lock() waits this long for the holder
			config.setSessionTimeout(60000);
			config.setConnectionTimeout(5000);
			DistributedLockFactory factory = new DistributedLockFactory();
			factory.setConfig(config);
			return factory;
		}

		@Bean
		DefaultNoLocalEventHandler noLocalEventHandler() {
			DefaultNoLocalEventHandler h = new DefaultNoLocalEventHandler();
			// Each event gets a fresh random UUID string as its tracker, which sendStatus uses to
			// find the event's row.
			h.setEventTrackerGetter(() -> UUID.randomUUID().toString());
			h.setDomainFactoryClazzName(BaseDomainFactoryImpl.class.getName());
			return h;
		}

		/** The on-duty lock of another node, taken before this node's outgoing dispatcher starts. */
		@Bean
		DistributedLock otherNode(DistributedLockFactory lockFactory) {
			// outgoingDispatcher takes this bean as a parameter, so the lock is already held when
			// that dispatcher is created and this node starts off duty.
			DistributedLock lock = lockFactory.getLock("EventOutgoingDispatcher_onDuty", "i10pub");
			lock.lock();
			return lock;
		}

		@Bean
		KafkaOutgoingEventHandler kafkaOutgoingEventHandler(EmbeddedKafka kafka) {
			KafkaOutgoingEventHandler h = new KafkaOutgoingEventHandler();
			h.setDomainFactoryClazzName(BaseDomainFactoryImpl.class.getName());
			h.setProps(clientProps(kafka));
			return h;
		}

		@Bean
		DefaultOutgoingEventStoreHandler outgoingEventStoreHandler() {
			DefaultOutgoingEventStoreHandler h = new DefaultOutgoingEventStoreHandler();
			h.setDomainFactoryClazzName(BaseDomainFactoryImpl.class.getName());
			h.setDomainRepositoryClazzName(BaseDomainRepositoryImpl.class.getName());
			return h;
		}

		@Bean
		EventOutgoingDispatcher outgoingDispatcher(EventDispatcher eventDispatcher, DistributedLock otherNode,
				KafkaOutgoingEventHandler kafkaOutgoingEventHandler, DefaultOutgoingEventStoreHandler store) {
			// eventDispatcher and otherNode are parameters only so that Spring creates them first.
			// The short retrieve and put-back intervals let the retry and take-up happen within
			// the tests' waits.
			EventOutgoingDispatcher d = new EventOutgoingDispatcher();
			d.setOutgoingEventHandler(kafkaOutgoingEventHandler);
			d.setOutgoingEventStoreHandler(store);
			d.setRetrieveEventStoreInterval(1);
			d.setPutBackInterval(1);
			return d;
		}
	}

	@Autowired
	private EventDispatcher dispatcher;

	@Autowired
	private EventOutgoingDispatcher outgoingDispatcher;

	@Autowired
	private KafkaOutgoingEventHandler kafkaOutgoingEventHandler;

	@Autowired
	private DistributedLock otherNode;

	@Autowired
	private EmbeddedKafka kafka;

	@Autowired
	private BaseDomainFactoryImpl factory;

	@Autowired
	private TransactionTemplate tx;

	@Autowired
	private DataSource dataSource;

	/**
	 * The highest send_status among the rows with the event's tracker decides; only 4 counts as
	 * sent.
	 */
	private boolean sent(Event event) {
		return Integer.valueOf(4).equals(sendStatus(event));
	}

	private Integer sendStatus(Event event) {
		return new JdbcTemplate(dataSource).queryForObject("select max(send_status) from event_store where tracker_ = ?", Integer.class, event.getTracker());
	}

	/**
	 * All the given events are dispatched within one transaction, which is where their outbox rows
	 * are written.
	 */
	private void dispatchInTransaction(Event... events) {
		tx.execute(s -> {
			for (Event e : events) {
				dispatcher.dispatch(e);
			}
			return null;
		});
	}

	@Test
	public void publishesClusterAndGlobalEventsAndMarksThemSent() throws Exception {
		List<Event> local = new CopyOnWriteArrayList<>();
		// The local listener receives both events as well.
		dispatcher.addEventListener(OrderPaid.class, local::add);
		OrderPaid global = new OrderPaid("g1"), cluster = new OrderPaid("c1");
		global.global();
		cluster.cluster();

		dispatchInTransaction(global, cluster);

		assertEquals(2, local.size());
		// Each scope has its own topic: the cluster event goes to the topic named after the
		// cluster, and the global one to the shared topic. The cluster topic holds no record of
		// the global event.
		List<String> clusterTopic = awaitRecord(kafka, "event-dispatcher-cluster-topic-i10pub", cluster.getTracker());
		assertFalse(clusterTopic.toString().contains(global.getTracker()));
		String sent = awaitRecord(kafka, "event-dispatcher-global-topic", global.getTracker()).toString();
		assertTrue(sent, sent.contains(OrderPaid.class.getName()) && sent.contains("g1"));
		// The status update can lag behind the Kafka record, so it is awaited rather than asserted
		// once.
		await("sent", () -> sent(global) && sent(cluster));
	}

	@Test
	public void retriesAFailedSendButNotAPromptOne() throws Exception {
		AtomicInteger failures = new AtomicInteger(), prompts = new AtomicInteger();
		// The replacement handler refuses content containing prompt with PromptException. It fails
		// the first other send with IllegalStateException and passes later ones to Kafka.
		outgoingDispatcher.setOutgoingEventHandler(info -> {
			if (info.getEventContent().contains("prompt")) {
				prompts.incrementAndGet();
				throw new PromptException("not to send");
			}
			if (failures.getAndIncrement() == 0) {
				throw new IllegalStateException("broker away");
			}
			kafkaOutgoingEventHandler.outgoing(info);
		});
		try {
			OrderEvent prompt = new OrderEvent("prompt"), retried = new OrderEvent("retried");
			prompt.cluster();
			retried.cluster();

			dispatchInTransaction(prompt, retried);

			await("retried", () -> sent(retried));
			// failures reaches 2 because both the failed try and the successful retry pass the
			// counter. The prompt event is refused once, is not retried, and its row ends at 3.
			assertEquals(2, failures.get());
			assertEquals(1, prompts.get());
			assertEquals(3, (int) sendStatus(prompt));
			awaitRecord(kafka, "event-dispatcher-cluster-topic-i10pub", retried.getTracker());
		} finally {
			// The Kafka handler is put back so that later tests send normally.
			outgoingDispatcher.setOutgoingEventHandler(kafkaOutgoingEventHandler);
		}
	}

	@Test
	public void aSendThatNoBrokerAcknowledgesLeavesTheRowUnsent() throws Exception {
		OrderPaid lost = new OrderPaid("lost");
		// The tracker has a fixed prefix and a random part, so each run's row is distinct.
		lost.setTracker("i10-lost-" + UUID.randomUUID());
		lost.cluster();
		EventStore row = new EventStore();
		row.init();
		// The row is stored already marked by doSending, and the outgoing call below works on it
		// in that state.
		row.doSending();
		row.setTracker(lost.getTracker());
		row.setEventClazzName(OrderPaid.class.getName());
		row.setScope(lost.getScope());
		row.setContent(new Gson().toJson(lost));
		tx.execute(s -> factory.create(row));
		OutgoingInfo info = new OutgoingInfo();
		info.setEventStore(row);
		info.setScope(row.getScope());
		info.setEventContent(row.getContent());
		// a broker address where none listens
		Properties props = KafkaEventBeans.clientProps(kafka);
		// Nothing listens on port 1, and max.block.ms of 1000 limits how long the producer blocks,
		// so the send fails within about a second.
		props.put("bootstrap.servers", "127.0.0.1:1");
		props.put("max.block.ms", "1000");
		KafkaOutgoingEventHandler away = new KafkaOutgoingEventHandler();
		away.setDomainFactoryClazzName(BaseDomainFactoryImpl.class.getName());
		away.setProps(props);
		away.init();
		try {
			away.outgoing(info);
			fail();
		} catch (SystemException e) {
			// The failed send leaves the row at 3, not 4.
			assertEquals(3, (int) sendStatus(lost));
		} finally {
			// destroy pairs with the init call above and runs even when the assertion fails.
			away.destroy();
		}
	}

	@Test
	public void takesUpPendingRowsOnceOnDuty() throws Exception {
		// a row that a stopped node stored and never sent
		OrderPaid left = new OrderPaid("left");
		left.setTracker("i10-left-" + UUID.randomUUID());
		left.cluster();
		// The row goes straight into event_store without a dispatch, so only the on-duty node
		// picks it up.
		EventStore row = new EventStore();
		row.init();
		row.setTracker(left.getTracker());
		row.setEventClazzName(OrderPaid.class.getName());
		row.setScope(left.getScope());
		row.setContent(new Gson().toJson(left));
		tx.execute(s -> factory.create(row));

		// While the other node holds the lock, the row stays at 2 through 1.5 s of waiting.
		// Releasing the lock lets this node take duty and send it.
		Thread.sleep(1500);
		assertEquals(2, (int) sendStatus(left));
		otherNode.unlock();

		// Waits first for the Kafka record, then for the row's status to reach 4.
		awaitRecord(kafka, "event-dispatcher-cluster-topic-i10pub", left.getTracker());
		await("sent", () -> sent(left));
	}
}
