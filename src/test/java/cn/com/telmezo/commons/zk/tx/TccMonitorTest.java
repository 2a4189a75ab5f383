/*
 * Checks how the coordinator lists distributed transactions for monitoring, through
 * findTccTransactionCommitInfo. setUp builds three transactions once: one decided for commit, one
 * rolled back by disagreeing votes, and one with a single vote and no decision. The tests then
 * page and filter that list. Each entry carries its address, decided flag and each participant's
 * flag, and the query param takes start and limit in and hands the total back.
 */
package cn.com.telmezo.commons.zk.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.query.param.QueryParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = TccTestConfig.class)
@DirtiesContext
public class TccMonitorTest {

	/** Ids of a committed, a rolled back (its votes disagree) and an undecided transaction. */
	private static String committed, rolledBack, undecided;

	@Autowired
	private TccTransactionCoordinator coordinator;

	@Autowired
	private PlatformTransactionManager transactionManager;

	private TccTransactionInfo begin() {
		// createDistributeTransaction needs a writable Spring transaction, which the template
		// supplies.
		return new TransactionTemplate(transactionManager).execute(s -> coordinator.createDistributeTransaction());
	}

	private TccTransactionInfo participant(TccTransactionInfo committer) {
		// A participant's view of the committer's transaction, under the method name m.
		return coordinator.revertCurrentTccTransactionInfo(committer.getCurrentAddress(), committer.getDistributedTransactionId(), "m");
	}

	@Before
	public void setUp() {
		// JUnit makes a new instance for each test, so the static ids keep this from adding three
		// more transactions per test; the counts of 3 below rely on it.
		if (committed != null) {
			return;
		}
		TccTransactionInfo tx = begin();
		coordinator.commit(participant(tx));
		coordinator.commit(tx);
		committed = tx.getDistributedTransactionId();

		tx = begin();
		coordinator.commit(participant(tx));
		// A rollback vote after a commit vote leaves two nodes, flagged true and false, and the
		// transaction decided as rolled back.
		coordinator.rollback(participant(tx));
		rolledBack = tx.getDistributedTransactionId();

		tx = begin();
		// Only one participant vote and no committer vote, so no decision is made.
		coordinator.commit(participant(tx));
		undecided = tx.getDistributedTransactionId();
	}

	private Set<String> find(boolean check, Boolean onlyRollback, boolean running) {
		List<TccTransactionCommitInfo> page = coordinator.findTccTransactionCommitInfo(new QueryParam(), check, onlyRollback, running);
		return page.stream().map(TccTransactionCommitInfo::getTxId).collect(Collectors.toSet());
	}

	@SafeVarargs
	private static <T> Set<T> set(T... values) {
		return new HashSet<T>(Arrays.asList(values));
	}

	private static Set<Boolean> votes(TccTransactionCommitInfo info) {
		return info.getNodes().stream().map(TccTransactionNodeInfo::getFlag).collect(Collectors.toSet());
	}

	@Test
	public void pagesTheTransactionsWithEachParticipantsVote() {
		QueryParam queryParam = new QueryParam();
		List<TccTransactionCommitInfo> page = coordinator.findTccTransactionCommitInfo(queryParam, false, null, false);
		assertEquals(3, page.size());
		assertEquals(Integer.valueOf(3), queryParam.getTotal());
		for (TccTransactionCommitInfo info : page) {
			assertEquals(coordinator.getConfig().getAddressList().get(0), info.getAddress());
			if (info.getTxId().equals(committed)) {
				assertEquals(Boolean.TRUE, info.getFlag());
				assertEquals(set(true), votes(info));
			} else if (info.getTxId().equals(rolledBack)) {
				assertEquals(Boolean.FALSE, info.getFlag());
				assertEquals(set(true, false), votes(info));
				assertEquals(2, info.getNodes().size());
			} else {
				assertEquals(undecided, info.getTxId());
				assertNull(info.getFlag());
				assertEquals(set(true), votes(info));
			}
		}
	}

	@Test
	public void filtersAreTakenInTheOrderCheckOnlyRollbackRunning() {
		// Traced from the assertions: with check true, the other two arguments change nothing.
		// With check false, a non-null onlyRollback picks the rolled back (true) or committed
		// (false) one whatever running is. Only with onlyRollback null does running pick the
		// undecided one.
		assertEquals(set(rolledBack, undecided), find(true, null, false));
		assertEquals(set(rolledBack, undecided), find(true, false, true));
		assertEquals(set(rolledBack), find(false, true, false));
		assertEquals(set(committed), find(false, false, true));
		assertEquals(set(undecided), find(false, null, true));
	}

	@Test
	public void startAndLimitCutThePage() {
		Set<String> seen = new HashSet<String>();
		// Three one-row pages at start 0, 1 and 2 must cover all three ids, so the order holds
		// from one query to the next.
		for (int start = 0; start < 3; start++) {
			QueryParam queryParam = new QueryParam();
			queryParam.getPage().start = start;
			queryParam.getPage().limit = 1;
			List<TccTransactionCommitInfo> page = coordinator.findTccTransactionCommitInfo(queryParam, false, null, false);
			assertEquals(1, page.size());
			assertEquals(Integer.valueOf(3), queryParam.getTotal());
			seen.add(page.get(0).getTxId());
		}
		assertEquals(set(committed, rolledBack, undecided), seen);

		QueryParam queryParam = new QueryParam();
		queryParam.getPage().start = 2;
		queryParam.getPage().limit = 5;
		// Start 2 with limit 5 gives just the one remaining row.
		assertEquals(1, coordinator.findTccTransactionCommitInfo(queryParam, false, null, false).size());
		queryParam.getPage().start = 3;
		assertTrue(coordinator.findTccTransactionCommitInfo(queryParam, false, null, false).isEmpty());
		// A start past the last row gives an empty page and sets total to 0, not 3.
		assertEquals(Integer.valueOf(0), queryParam.getTotal());
	}
}
