/*
 * Runs a TCC transaction across two Dubbo providers in one JVM, on the database set up by
 * TccTestConfig. The initiator's @Transactional order inserts its row and then calls the
 * participant through the TCC consumer filter. The participant's inserts join that transaction and
 * become visible only after the initiator returns. Direct calls to the participant, outside any
 * TCC transaction, commit at once. Static fields carry what the providers observed (the caller's
 * host, rows seen in the middle of the transaction) back to the test methods. A separate
 * JdbcTemplate counts rows from outside both transactions.
 */
package cn.com.telmezo.commons.dubbo.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.dubbo.InJvmDubbo;
import cn.com.telmezo.commons.dubbo.filter.Contants;
import cn.com.telmezo.commons.dubbo.filter.DubboFilterFactory;
import cn.com.telmezo.commons.dubbo.filter.ExceptionHandleProviderDubboFilter;
import cn.com.telmezo.commons.dubbo.filter.TccTransactionConsumerDubboFilter;
import cn.com.telmezo.commons.dubbo.filter.TccTransactionProviderDubboFilter;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.interceptor.InvokeInfoInterceptor;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;
import cn.com.telmezo.commons.zk.tx.TccTestConfig;
import cn.com.telmezo.commons.zk.tx.TccTransactionLazyConnectionDataSourceProxy;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * An initiator and a participant, each a Dubbo provider with the tccall dispatcher, the TCC filters
 * and TccTransactionInterceptor inside Spring's TransactionInterceptor; the participant listens on
 * two ports and the initiator reaches it through TccRandomLoadBalance.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = TccDubboTest.Config.class)
@DirtiesContext
public class TccDubboTest {

	/**
	 * Reserved when the class loads, so the Spring config and the test clients share the same
	 * ports. ONE serves both services and TWO serves only the participant.
	 */
	static final ProtocolConfig ONE = InJvmDubbo.protocol(TccAllDispatcher.NAME);

	static final ProtocolConfig TWO = InJvmDubbo.protocol(TccAllDispatcher.NAME);

	public interface Participant {
		/** Inserts the row and answers its provider's port. */
		int insert(String id, boolean fail);
	}

	public interface Initiator {
		/** Inserts the row, then calls the participant calls times; answers the ports that served them. */
		List<Integer> order(String id, int calls, boolean participantFails);
	}

	/**
	 * Inserts first and throws afterwards, so the failure case has a row to roll back. The port it
	 * returns tells the test which provider served the call.
	 */
	public static class ParticipantImpl implements Participant {
		private final JdbcTemplate jdbc;

		ParticipantImpl(DataSource dataSource) {
			jdbc = new JdbcTemplate(dataSource);
		}

		@Override
		@Transactional
		public int insert(String id, boolean fail) {
			jdbc.update("insert into i6_tcc (id) values (?)", id);
			// Recorded before the fail check, so failing calls set it too.
			participantCaller = RpcContext.getContext().getRemoteHost();
			if (fail) {
				throw new BusinessException("参与者失败");
			}
			return RpcContext.getContext().getLocalPort();
		}
	}

	/** The address that the last participant call came from, as its provider saw it. */
	static volatile String participantCaller;

	/** Participant rows that another connection saw as the initiator finished its method. */
	static volatile int seenBeforeCommit = -1;

	public static class InitiatorImpl implements Initiator {
		private final JdbcTemplate jdbc;

		/**
		 * Built with the bean; refer connects lazily, so building it before the exports in Config
		 * is fine.
		 */
		private final Participant participants = InJvmDubbo.refer(Participant.class, null, Contants.FILTER_CONSUMER, "tccrandom", ONE, TWO);

		InitiatorImpl(DataSource dataSource) {
			jdbc = new JdbcTemplate(dataSource);
		}

		@Override
		@Transactional
		public List<Integer> order(String id, int calls, boolean participantFails) {
			jdbc.update("insert into i6_tcc (id) values (?)", id);
			List<Integer> ports = new ArrayList<Integer>();
			for (int i = 0; i < calls; i++) {
				// Each call gets the suffix -i. For an id "X" and two calls this gives X-0 and
				// X-1, so count(id + "-%") matches exactly this order's participant rows.
				ports.add(participants.insert(id + "-" + i, participantFails));
			}
			// Counted through the separate connection while this transaction is still open; 0
			// means the participant's rows are not yet visible.
			seenBeforeCommit = count(id + "-%");
			return ports;
		}
	}

	@Configuration
	@Import(TccTestConfig.class)
	static class Config {
		@Bean
		DubboFilterFactory dubboFilterFactory() {
			// The consumer side only propagates TCC information. On the provider side,
			// ExceptionHandleProviderDubboFilter comes before the TCC provider filter.
			DubboFilterFactory factory = new DubboFilterFactory();
			factory.setConsumerDubboFilters(Arrays.asList(new TccTransactionConsumerDubboFilter()));
			factory.setProviderDubboFilters(Arrays.asList(new ExceptionHandleProviderDubboFilter(), new TccTransactionProviderDubboFilter()));
			return factory;
		}

		@Bean InvokeInfoInterceptor invokeInfoInterceptor() { return new InvokeInfoInterceptor(); }
		@Bean TccTransactionInterceptor tccTransactionInterceptor() { return new TccTransactionInterceptor(); }

		@Bean
		TransactionInterceptor transactionInterceptor(DataSourceTransactionManager transactionManager) {
			// Gives the proxied beans their @Transactional behaviour through the shared
			// transaction manager.
			return new TransactionInterceptor(transactionManager, new AnnotationTransactionAttributeSource());
		}

		@Bean
		static BeanNameAutoProxyCreator tccProxies() {
			BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
			creator.setBeanNames("participantService", "initiatorService");
			creator.setInterceptorNames("invokeInfoInterceptor", "transactionInterceptor", "tccTransactionInterceptor");
			return creator;
		}

		@Bean
		Participant participantService(DataSource dataSource) {
			// InnoDB gives the row locks that the failure test's timed insert relies on.
			new JdbcTemplate(dataSource).execute("create table if not exists i6_tcc (id varchar(64) primary key) engine=InnoDB");
			return new ParticipantImpl(dataSource);
		}

		@Bean
		Initiator initiatorService(DataSource dataSource) {
			return new InitiatorImpl(dataSource);
		}

		@Bean
		List<ProtocolConfig> exports(Participant participantService, Initiator initiatorService) {
			InJvmDubbo.export(Participant.class, participantService, null, Contants.FILTER_PROVIDER, ONE, TWO);
			InJvmDubbo.export(Initiator.class, initiatorService, null, Contants.FILTER_PROVIDER, ONE);
			return Arrays.asList(ONE, TWO);
		}
	}

	/**
	 * Uses the target data source, bypassing the TCC proxy, so its reads belong to neither
	 * transaction.
	 */
	private static JdbcTemplate other;

	private static Initiator initiator;

	private static Participant participants;

	@Autowired
	private TccTransactionLazyConnectionDataSourceProxy dataSource;

	@Before
	public void clients() {
		// The static clients outlive each test instance, so they are built once. This runs after
		// injection, which is why it can use dataSource.
		if (initiator == null) {
			other = new JdbcTemplate(dataSource.getTargetDataSource());
			// No load balance is given, and only ONE serves the initiator.
			initiator = InJvmDubbo.refer(Initiator.class, null, Contants.FILTER_CONSUMER, null, ONE);
			// Calls made through this client carry no TCC transaction, so the participant commits
			// on its own.
			participants = InJvmDubbo.refer(Participant.class, null, Contants.FILTER_CONSUMER, "tccrandom", ONE, TWO);
		}
	}

	@AfterClass
	public static void stop() {
		InJvmDubbo.stop();
	}

	static int count(String idLike) {
		return other.queryForObject("select count(*) from i6_tcc where id like ?", Integer.class, idLike);
	}

	private static String newId() {
		return "i6-" + UUID.randomUUID();
	}

	@Test
	public void anInitiatorThatCallsAParticipantCommitsBothSidesTogether() throws Exception {
		String id = newId();
		initiator.order(id, 2, false);
		assertEquals("the participant's rows wait for the initiator", 0, seenBeforeCommit);
		assertEquals(1, count(id));
		// Polls up to 50 × 100 ms = 5 s, because the participant commits only after the initiator
		// has returned.
		for (int i = 0; i < 50 && count(id + "-%") < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, count(id + "-%"));
	}

	@Test
	public void aParticipantThatFailsRollsBothBack() {
		String id = newId();
		try {
			initiator.order(id, 1, true);
			fail();
		} catch (RpcException e) {
			// The participant's BusinessException reaches this client as an RpcException with the
			// same message.
			assertEquals("参与者失败", e.getMessage());
		}
		// The initiator's own row was rolled back as well.
		assertEquals(0, count(id));
		// waits while the participant's insert is held, and fails on a committed one
		other.update("set statement innodb_lock_wait_timeout = 15 for insert into i6_tcc (id) values (?)", id + "-0");
	}

	@Test
	public void everyCallOfATransactionKeepsToOneProvider() {
		// Four orders of three calls each; every order must have been served from a single port
		// under tccrandom.
		for (int i = 0; i < 4; i++) {
			List<Integer> ports = initiator.order(newId(), 3, false);
			assertEquals(ports.toString(), 1, new HashSet<Integer>(ports).size());
		}
	}

	@Test
	public void outsideTccAParticipantCommitsAtOnceOnAProviderPickedAtRandom() {
		Set<Integer> ports = new HashSet<Integer>();
		// Twenty direct calls. Both ports must show up, and each row must be committed by the time
		// the call returns.
		for (int i = 0; i < 20; i++) {
			String id = newId();
			ports.add(participants.insert(id, false));
			assertEquals(1, count(id));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(ONE.getPort(), TWO.getPort())), ports);
		// InJvmDubbo pins the address to loopback, so the provider sees 127.0.0.1.
		assertEquals("the call came over loopback", "127.0.0.1", participantCaller);
	}

	@Test
	public void halfATransactionInfoIsRefusedAndTheProviderGoesOn() {
		String id = newId();
		// Sets only the current address and none of the rest of the transaction information, so
		// the provider refuses the call.
		RpcContext.getContext().setAttachment(Contants.TX_INFO_CURRENT_ADDRESS, "127.0.0.1:1");
		try {
			participants.insert(id, false);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("事务信息不完整"));
		}
		// The refused call inserted nothing. The next call, made without setting the attachment
		// again, succeeds and commits.
		assertEquals(0, count(id));
		participants.insert(id, false);
		assertEquals(1, count(id));
	}
}
