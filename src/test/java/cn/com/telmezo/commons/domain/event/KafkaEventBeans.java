/*
 * Wires one cluster's event-receiving stack for a Spring test context: an embedded Kafka broker, a
 * MariaDB data source, a Hibernate session factory over the event store and both idempotent
 * stores, and a transaction template. It also builds the domain factory and repository, a
 * KafkaEventReceiver and the EventDispatcher that is given it. A subclass picks the database and
 * cluster name through the constructor. Spring builds the beans in dependency order and calls
 * their stop or destroy methods when the context closes. The static helpers give client settings
 * for the broker and two waits that fail the test after 15 seconds.
 */
package cn.com.telmezo.commons.domain.event;

import static org.junit.Assert.fail;

import cn.com.telmezo.commons.domain.event.receive.KafkaEventReceiver;
import cn.com.telmezo.commons.domain.event.store.EventIdempotentClusterStore;
import cn.com.telmezo.commons.domain.event.store.EventIdempotentGlobalStore;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.domain.event.store.INoLocalEventHandler;
import cn.com.telmezo.commons.hibernate.dialect.YYTXMySQL5InnoDBDialect;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainFactoryImpl;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainRepositoryImpl;
import cn.com.telmezo.commons.spring.SpringServiceFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The beans of one cluster's event dispatcher over Kafka, as an application wires them: an embedded
 * Kafka broker, the event tables in a MariaDB database (made by Hibernate and dropped after), the
 * domain factory and repository, the Kafka receiver and the EventDispatcher; the tests' configs
 * extend it.
 */
public abstract class KafkaEventBeans {

	private final String database;

	private final String clusterName;

	/**
	 * database feeds dataSource() and clusterName feeds eventDispatcher(); both come from the
	 * subclass.
	 */
	protected KafkaEventBeans(String database, String clusterName) {
		this.database = database;
		this.clusterName = clusterName;
	}

	/** A database of the test's own when its name is not test: made at start and dropped at close. */
	public static class Database extends DriverManagerDataSource implements DisposableBean {
		private final String name;

		Database(String name) {
			// Connects to the test database first, which must already exist, so the named one can
			// be created before the URL is switched to it.
			super("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
			this.name = name;
			// For test itself nothing is created here or dropped in destroy, so that database is
			// left in place.
			if (!"test".equals(name)) {
				new JdbcTemplate(this).execute("create database if not exists " + name);
			}
			setUrl("jdbc:mariadb://127.0.0.1:3306/" + name);
		}

		@Override
		public void destroy() {
			if (!"test".equals(name)) {
				// Runs over the named database's own URL, set in the constructor.
				new JdbcTemplate(this).execute("drop database " + name);
			}
		}
	}

	@Bean(destroyMethod = "stop")
	public EmbeddedKafka kafka() {
		return new EmbeddedKafka().start();
	}

	@Bean
	public Database dataSource() {
		return new Database(database);
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(Database dataSource) {
		LocalSessionFactoryBean f = new LocalSessionFactoryBean();
		f.setDataSource(dataSource);
		f.setAnnotatedClasses(EventStore.class, EventIdempotentClusterStore.class, EventIdempotentGlobalStore.class);
		Properties p = new Properties();
		p.setProperty("hibernate.dialect", YYTXMySQL5InnoDBDialect.class.getName());
		// create-drop makes the tables of the three annotated entities at start and drops them
		// when the session factory closes; that factory depends on the data source, so it closes
		// before Database.destroy drops the database.
		p.setProperty("hibernate.hbm2ddl.auto", "create-drop");
		f.setHibernateProperties(p);
		return f;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}

	@Bean
	public TransactionTemplate transactionTemplate(HibernateTransactionManager transactionManager) {
		return new TransactionTemplate(transactionManager);
	}

	@Bean
	public SpringServiceFactory springServiceFactory() {
		return new SpringServiceFactory();
	}

	@Bean
	public BaseDomainFactoryImpl domainFactory() {
		return new BaseDomainFactoryImpl();
	}

	@Bean
	public BaseDomainRepositoryImpl domainRepository() {
		return new BaseDomainRepositoryImpl();
	}

	/** Made after the SpringServiceFactory, through which its threads find the domain beans. */
	@Bean(destroyMethod = "stop")
	public KafkaEventReceiver eventReceiver(EmbeddedKafka kafka, SpringServiceFactory springServiceFactory) {
		// The domain factory and repository are handed over by class name, not as bean references.
		KafkaEventReceiver r = new KafkaEventReceiver();
		r.setDomainFactoryClazzName(BaseDomainFactoryImpl.class.getName());
		r.setDomainRepositoryClazzName(BaseDomainRepositoryImpl.class.getName());
		Properties p = clientProps(kafka);
		// topics made after the subscription are seen at the next metadata refresh
		p.put("metadata.max.age.ms", "500");
		p.put("enable.auto.commit", "false");
		r.setGlobalTopicProperties(p);
		// The cluster consumer gets a clone, so the two topics' settings are separate Properties
		// objects.
		r.setClusterTopicProperties((Properties) p.clone());
		r.setPollBatchSize(100);
		return r;
	}

	@Bean
	public EventDispatcher eventDispatcher(KafkaEventReceiver eventReceiver, ObjectProvider<INoLocalEventHandler> noLocalEventHandler) {
		EventDispatcher d = new EventDispatcher();
		d.setClusterName(clusterName);
		d.setEventReceiver(eventReceiver);
		// getIfAvailable gives null when the context defines no INoLocalEventHandler, and none of
		// the shown configs defines one.
		d.setNoLocalEventHandler(noLocalEventHandler.getIfAvailable());
		return d;
	}

	/** Producer and consumer settings for the broker. */
	public static Properties clientProps(EmbeddedKafka kafka) {
		Properties p = new Properties();
		p.put("bootstrap.servers", kafka.getBootstrapServers());
		p.put("key.serializer", StringSerializer.class.getName());
		p.put("value.serializer", StringSerializer.class.getName());
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", StringDeserializer.class.getName());
		// A consumer with no committed offset starts at the earliest record, so records sent
		// before its subscription was assigned are still read.
		p.put("auto.offset.reset", "earliest");
		return p;
	}

	/** The values of the topic from its start, read until one contains the text. */
	public static List<String> awaitRecord(EmbeddedKafka kafka, String topic, String text) {
		List<String> values = new ArrayList<>();
		// Partition 0 is assigned by hand, so no consumer group is needed; records in other
		// partitions are never read.
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(clientProps(kafka))) {
			TopicPartition partition = new TopicPartition(topic, 0);
			consumer.assign(Collections.singleton(partition));
			consumer.seekToBeginning(Collections.singleton(partition));
			// Records are collected for at most 15 seconds, each poll waiting up to 200 ms.
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
					values.add(record.value());
					if (record.value().contains(text)) {
						// The returned list holds every value read so far, ending with the first
						// one that contains the text.
						return values;
					}
				}
			}
		}
		// fail throws, so the return below is never reached.
		fail("no record with " + text + " in " + topic + ": " + values);
		return null;
	}

	/** Waits up to 15 seconds for the condition. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before any sleep, so one already true returns at once; the
		// deadline is looked at only after a false result.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
