/*
 * Tests the ZooKeeper-backed DistributedLock against an embedded ZooKeeper. The nested Config
 * starts that server and builds the lock config and the factory that hands out locks by type and
 * name. Each test takes a holder lock and starts rivals on other threads through lockInThread.
 * Latches with short and long waits then show that a rival is still blocked, and that it gets the
 * lock once the holder lets go. awaitNodes reads the lock's children in ZooKeeper directly, so
 * queued waiters are in place, in a known order, before the test goes on.
 */
package cn.com.telmezo.commons.zk.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.zk.EmbeddedZooKeeper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = DistributedLockTest.Config.class)
@DirtiesContext
public class DistributedLockTest {

	@Configuration
	static class Config {
		@Bean(destroyMethod = "stop")
		EmbeddedZooKeeper zooKeeper() {
			return new EmbeddedZooKeeper().start();
		}

		@Bean
		DistributedLockConfig lockConfig(EmbeddedZooKeeper zooKeeper) {
			DistributedLockConfig config = new DistributedLockConfig();
			config.setAddress(zooKeeper.getAddress());
			config.setSessionTimeout(5000);
			config.setConnectionTimeout(5000);
			return config;
		}

		@Bean
		DistributedLockFactory lockFactory(DistributedLockConfig lockConfig) {
			DistributedLockFactory factory = new DistributedLockFactory();
			factory.setConfig(lockConfig);
			return factory;
		}
	}

	@Autowired
	private DistributedLockFactory factory;

	@Autowired
	private EmbeddedZooKeeper zooKeeper;

	/** Waits until the lock name has the given number of nodes (holder and waiters). */
	private void awaitNodes(String lockName, int count) throws InterruptedException {
		ZkClient zkClient = new ZkClient(zooKeeper.getAddress(), 5000);
		try {
			String path = "/locks/read_write_locks/lock_type_i5/" + lockName;
			for (int i = 0; i < 100 && zkClient.countChildren(path) < count; i++) {
				Thread.sleep(20);
			}
		} finally {
			zkClient.close();
		}
	}

	/** Runs lock() on another thread and counts down once it holds the lock, until released. */
	private CountDownLatch lockInThread(final DistributedLock lock, final CountDownLatch release) {
		final CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			lock.lock();
			held.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// ends the holder
			}
			lock.unlock();
		}).start();
		return held;
	}

	@Test
	public void secondHolderWaitsUntilFirstUnlocksAndFailedTryLockBlocksNoOne() throws Exception {
		// The factory bean and the one returned by the static get() must be the same object.
		assertSame(factory, DistributedLockFactory.get());
		DistributedLock first = DistributedLockFactory.get().getLock("i5", "job");
		first.lock();

		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch secondHeld = lockInThread(factory.getLock("i5", "job", false), release);
		// The second is still queued after 300 ms, and a plain tryLock on a new lock object fails
		// at once rather than waiting.
		assertFalse(secondHeld.await(300, TimeUnit.MILLISECONDS));
		assertFalse(factory.getLock("i5", "job").tryLock());

		first.unlock();
		assertTrue(secondHeld.await(3, TimeUnit.SECONDS));
		assertFalse(factory.getLock("i5", "job").tryLock(200, TimeUnit.MILLISECONDS));
		release.countDown();

		DistributedLock third = factory.getLock("i5", "job");
		assertTrue(third.tryLock(3, TimeUnit.SECONDS));
		third.unlock();
		// Third has unlocked, so this succeeds only if none of the failed tryLock calls above left
		// anything queued ahead of it.
		assertTrue(factory.getLock("i5", "job").tryLock());
	}

	@Test
	public void lockWaitsPastTheSessionTimeoutUntilTheHolderUnlocks() throws Exception {
		DistributedLock holder = factory.getLock("i5", "long");
		holder.lock();
		// The waiter has its own client and a session timeout of only 200 ms, yet it must still be
		// blocked after 700 ms, so that timeout does not bound how long lock() waits.
		DistributedLockConfig config = new DistributedLockConfig();
		config.setSessionTimeout(200);
		ZkClient zkClient = new ZkClient(zooKeeper.getAddress(), 5000);
		try {
			DistributedLock waiter = new DistributedLock(config, zkClient, "i5", "long", true);
			CountDownLatch held = new CountDownLatch(1);
			Thread thread = new Thread(() -> {
				waiter.lock();
				held.countDown();
				waiter.unlock();
			});
			thread.start();
			assertFalse(held.await(700, TimeUnit.MILLISECONDS));
			holder.unlock();
			assertTrue(held.await(3, TimeUnit.SECONDS));
			thread.join(3000);
		} finally {
			zkClient.close();
		}
	}

	@Test
	public void timedOutTryLockLeavesNoNodeBehind() throws Exception {
		DistributedLock holder = factory.getLock("i5", "timeout");
		holder.lock();
		DistributedLock waiter = factory.getLock("i5", "timeout");
		assertFalse(waiter.tryLock(100, TimeUnit.MILLISECONDS));
		holder.unlock();
		DistributedLock next = factory.getLock("i5", "timeout");
		// Had the timed-out waiter left its node, next would queue behind it and this plain
		// tryLock would fail.
		assertTrue(next.tryLock());
		next.unlock();
	}

	@Test
	public void waitersAreServedInTurnAndOnlyOneLockNameIsBlocked() throws Exception {
		DistributedLock holder = factory.getLock("i5", "queue");
		holder.lock();
		assertTrue(factory.getLock("i5", "other").tryLock());
		assertTrue(factory.getLock("i5-other", "queue").tryLock());

		CountDownLatch releaseB = new CountDownLatch(1);
		CountDownLatch releaseC = new CountDownLatch(1);
		CountDownLatch bHeld = lockInThread(factory.getLock("i5", "queue"), releaseB);
		// Waiting for B's node before starting C fixes the queue order holder, B, C that the
		// latches below check.
		awaitNodes("queue", 2);
		CountDownLatch cHeld = lockInThread(factory.getLock("i5", "queue"), releaseC);
		awaitNodes("queue", 3);

		holder.unlock();
		assertTrue(bHeld.await(3, TimeUnit.SECONDS));
		assertFalse(cHeld.await(200, TimeUnit.MILLISECONDS));
		releaseB.countDown();
		assertTrue(cHeld.await(3, TimeUnit.SECONDS));
		releaseC.countDown();
	}

	@Test
	public void aWaiterBehindATryLockThatGivesUpStillWaitsForTheHolder() throws Exception {
		DistributedLock holder = factory.getLock("i5", "gaveUp");
		holder.lock();
		DistributedLock quitter = factory.getLock("i5", "gaveUp");
		FutureTask<Boolean> quitterHeld = new FutureTask<Boolean>(() -> quitter.tryLock(1, TimeUnit.SECONDS));
		new Thread(quitterHeld).start();
		// The quitter's node must exist before the waiter starts, so the waiter queues right
		// behind it. get() then blocks until the quitter's 1 s tryLock runs out and returns false,
		// and the waiter must still wait for the holder rather than take the lock when the node
		// ahead of it goes away.
		awaitNodes("gaveUp", 2);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch waiterHeld = lockInThread(factory.getLock("i5", "gaveUp"), release);
		awaitNodes("gaveUp", 3);

		assertFalse(quitterHeld.get());
		assertFalse(waiterHeld.await(300, TimeUnit.MILLISECONDS));
		holder.unlock();
		assertTrue(waiterHeld.await(3, TimeUnit.SECONDS));
		release.countDown();
	}
}
