/*
 * Runs the TCC flow end to end over the proxy and MariaDB. begin plays the committer, and
 * participate plays a participant whose try method inserts rows that the proxy keeps open. Commit
 * or rollback votes then decide those rows. Outcomes are read through a second JdbcTemplate on the
 * raw data source, which sees only committed rows and whose inserts wait on held ones. kept looks
 * into the proxy and the ZooKeeper client to show that a finished transaction leaves no connection
 * or flag listener behind.
 */
package cn.com.telmezo.commons.zk.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = TccTestConfig.class)
@DirtiesContext
public class TccTransactionCoordinatorTest {

	@Autowired
	private TccTransactionCoordinator coordinator;

	@Autowired
	private TccTransactionLazyConnectionDataSourceProxy dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private TccTestConfig.Participant participant;

	private JdbcTemplate other;

	@Before
	public void setUp() {
		// Goes around the proxy, so this template's writes never join a TCC transaction.
		other = new JdbcTemplate(dataSource.getTargetDataSource());
	}

	/** The committer's side: a distributed transaction created inside a writable Spring transaction. */
	private TccTransactionInfo begin() {
		return new TransactionTemplate(transactionManager).execute(s -> coordinator.createDistributeTransaction());
	}

	/** The participant's side, as its provider filter sets it up: the try method under the transaction. */
	private TccTransactionInfo participate(TccTransactionInfo committer, String... ids) {
		TccTransactionInfo info = coordinator.revertCurrentTccTransactionInfo(committer.getCurrentAddress(), committer.getDistributedTransactionId(), "insert");
		TccTransactionThreadInfo threadInfo = new TccTransactionThreadInfo();
		threadInfo.revertTccTransactionInfo(info);
		// The thread info is what puts the insert into the TCC transaction; removing it in finally
		// keeps later calls on this thread outside it.
		TccTransactionInterceptor.setTccTransactionThreadInfo(threadInfo);
		try {
			for (String id : ids) {
				participant.insert(id);
			}
		} finally {
			TccTransactionInterceptor.removeTccTransactionThreadInfo();
		}
		return info;
	}

	/** A participant whose try method runs no statement: it takes the shared connection and closes it. */
	private TccTransactionInfo participateWithoutWork(TccTransactionInfo committer) throws SQLException {
		TccTransactionInfo info = coordinator.revertCurrentTccTransactionInfo(committer.getCurrentAddress(), committer.getDistributedTransactionId(), "none");
		TccTransactionThreadInfo threadInfo = new TccTransactionThreadInfo();
		threadInfo.revertTccTransactionInfo(info);
		TccTransactionInterceptor.setTccTransactionThreadInfo(threadInfo);
		// The connection is taken with the local invocation count raised and closed without
		// running a statement.
		InvokeInfoHolder.increaseLocal();
		try {
			dataSource.getConnection().close();
		} finally {
			InvokeInfoHolder.decreaseLocal();
			TccTransactionInterceptor.removeTccTransactionThreadInfo();
		}
		return info;
	}

	/** Waits up to millis while the proxy keeps the transaction's connection or a listener on its flag. */
	@SuppressWarnings("unchecked")
	private boolean kept(TccTransactionInfo info, long millis) throws InterruptedException {
		// Reads the proxy's connections by transaction id and the ZkClient's data listeners by
		// path, every 100 ms. It returns true only if something is still kept after millis, so
		// false means released in time.
		Map<String, ?> connections = (Map<String, ?>) ReflectionTestUtils.getField(dataSource, "transactionIdConnectionMap");
		Map<String, Set<?>> listeners = (Map<String, Set<?>>) ReflectionTestUtils.getField(coordinator.getOrCreateZkClient(info.getCurrentAddress()), "_dataListener");
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Set<?> flagListeners = listeners.get(info.getTxRootPath());
			boolean kept = connections.containsKey(info.getDistributedTransactionId()) || flagListeners != null && !flagListeners.isEmpty();
			if (!kept || System.currentTimeMillis() > end) {
				return kept;
			}
			Thread.sleep(100);
		}
	}

	private int count(String id) {
		return other.queryForObject("select count(*) from i5_tcc where id = ?", Integer.class, id);
	}

	/** Inserts the id from another connection; this waits while a held insert of it is open. */
	private void insertElsewhere(String id) {
		// MariaDB's SET STATEMENT ... FOR sets a 15 s lock wait for this insert only. Against a
		// held row with the same key it blocks until that transaction ends. It then fails on the
		// duplicate key if the row was committed, and succeeds if it was rolled back, so returning
		// normally proves the rollback.
		other.update("set statement innodb_lock_wait_timeout = 15 for insert into i5_tcc (id) values (?)", id);
	}

	private static String newId() {
		return "i5-" + UUID.randomUUID();
	}

	@Test
	public void committerFlagCommitsTheParticipantsHeldWork() throws Exception {
		TccTransactionInfo committer = begin();
		assertTrue(committer.isCommitter());
		assertEquals("/tx/coordinator/tx_id/" + committer.getDistributedTransactionId(), committer.getTxRootPath());

		String id = newId();
		TccTransactionInfo info = participate(committer, id);
		assertEquals(0, count(id));

		coordinator.commit(info);
		Thread.sleep(300);
		// The participant's own commit vote does not release its work: the row is still invisible
		// 300 ms later.
		assertEquals(0, count(id));

		coordinator.commit(committer);
		// The latch marks the outcome; the commit of the row may land later, hence the poll of up
		// to 3 s.
		assertTrue(info.getTccTransactionCountDownLatch().await(3, TimeUnit.SECONDS));
		assertFalse(info.isRollback());
		for (int i = 0; i < 30 && count(id) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, count(id));
	}

	@Test
	public void oneRollbackVoteRollsBackEveryCallOfTheTransactionAndReleasesWaiters() throws Exception {
		TccTransactionInfo committer = begin();
		String id1 = newId();
		String id2 = newId();
		TccTransactionInfo waiting = participate(committer, id1, id2);
		coordinator.commit(waiting);

		// A rollback vote from another participant of the same transaction decides it for the
		// waiting one too, and both of its rows are undone.
		coordinator.rollback(coordinator.revertCurrentTccTransactionInfo(committer.getCurrentAddress(), committer.getDistributedTransactionId(), "other"));
		assertTrue(waiting.getTccTransactionCountDownLatch().await(3, TimeUnit.SECONDS));
		assertTrue(waiting.isRollback());
		insertElsewhere(id1);
		insertElsewhere(id2);
	}

	@Test
	public void heldWorkWithoutAFlagRollsBackAfterTheTransactionTimeout() throws Exception {
		String id = newId();
		TccTransactionInfo info = participate(begin(), id);
		long start = System.currentTimeMillis();
		// With no vote at all, this insert waits until the transaction timeout rolls the held row
		// back, which takes over 1 s.
		insertElsewhere(id);
		assertTrue(System.currentTimeMillis() - start > 1000);
		assertTrue(info.isRollback());
		assertFalse(kept(info, 1000));
	}

	@Test
	public void aFlagBeforeAnyStatementReleasesTheSharedConnection() throws Exception {
		TccTransactionInfo committer = begin();
		TccTransactionInfo info = participateWithoutWork(committer);
		coordinator.commit(committer);
		assertFalse(kept(info, 2000));
	}

	@Test
	public void theTimeoutReleasesASharedConnectionThatRanNoStatement() throws Exception {
		// With no vote, only the transaction timeout of 3 can free it; the 6 s wait leaves room.
		assertFalse(kept(participateWithoutWork(begin()), 6000));
	}

	@Test
	public void outsideATccTransactionTheProxyCommitsAtOnce() {
		String id = newId();
		participant.insert(id);
		assertEquals(1, count(id));
	}

	@Test
	public void noDistributedTransactionOutsideAWritableSpringTransactionOrWithTccOff() {
		assertNull(coordinator.createDistributeTransaction());
		TransactionTemplate readOnly = new TransactionTemplate(transactionManager);
		readOnly.setReadOnly(true);
		assertNull(readOnly.execute(s -> coordinator.createDistributeTransaction()));
		// The config is shared by the tests of this class, so the finally restores it.
		coordinator.getConfig().setStartTcc(false);
		try {
			assertNull(begin());
		} finally {
			coordinator.getConfig().setStartTcc(true);
		}
	}

	@Test
	public void idGetterFailuresAndAMissingAddressRaiseSystemExceptions() {
		Supplier<String> ids = TccTestConfig.ids;
		try {
			// An empty id, a throwing getter, a getter sleeping 1500 ms past the txIdGetTimeout,
			// and an empty address list must each raise a SystemException with exactly this
			// message.
			assertBeginFails("无法获取分布式事务ID", () -> "");
			assertBeginFails("获取分布式事务ID方法执行异常", () -> {
				throw new IllegalStateException();
			});
			assertBeginFails("获取分布式事务ID等待超时", () -> {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					// ends the getter
				}
				return "late";
			});
			// The working getter goes back first, so this case can fail only on the missing
			// address.
			TccTestConfig.ids = ids;
			String address = coordinator.getConfig().getAddressList().get(0);
			coordinator.getConfig().setAddressList("");
			try {
				assertBeginFails("没有配置DistributedTransactionConfig.addressList", ids);
			} finally {
				coordinator.getConfig().setAddressList(address);
			}
		} finally {
			TccTestConfig.ids = ids;
		}
		assertTrue(begin().isCommitter());
	}

	private void assertBeginFails(String message, Supplier<String> ids) {
		TccTestConfig.ids = ids;
		try {
			begin();
			// fail throws an AssertionError, which the SystemException catch does not take, so a
			// begin that succeeds fails the test.
			fail(message);
		} catch (SystemException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
