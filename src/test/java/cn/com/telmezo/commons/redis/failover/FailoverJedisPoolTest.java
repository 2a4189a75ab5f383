/*
 * Tests FailoverJedisPool over a FailoverJedisCluster that lists plain Redis servers. The servers
 * are found by asking each lent connection for its configured port. Tests check that a returned
 * connection is lent again, that stopping the first server moves borrowing to the second, that a
 * connection killed on the server side is not lent again even without test-on-borrow, and that a
 * pool with no answering node throws SystemException. One test stops server 0 for good, so the
 * other tests use only server 1 or an unused port.
 */
package cn.com.telmezo.commons.redis.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.redis.RedisTestServers;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class FailoverJedisPoolTest {
	private static RedisTestServers servers;

	@BeforeClass
	public static void start() throws Exception {
		servers = RedisTestServers.plain(2);
	}

	@AfterClass
	public static void stop() {
		if (servers != null)
			servers.close();
	}

	private static FailoverJedisPool pool(Collection<String> addresses, boolean testOnBorrow) {
		FailoverJedisCluster cluster = new FailoverJedisCluster();
		cluster.setAddressList(new ArrayList<>(addresses));
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// With testOnBorrow set, the pool checks an idle connection before lending it, which is
		// how a stopped node is noticed.
		config.setTestOnBorrow(testOnBorrow);
		return new FailoverJedisPool(config, cluster, null);
	}

	private static int port(JedisFacade jedis) {
		// CONFIG GET replies with name and value pairs, so index 1 is the port value.
		return Integer.parseInt(jedis.configGet("port").get(1));
	}

	@Test
	public void servesCommandsAndFailsOverWhenANodeStops() throws Exception {
		try (FailoverJedisPool pool = pool(servers.getAddresses(), true)) {
			JedisFacade jedis = pool.getJedis();
			long identity = jedis.getIdentity();
			// While the first listed server answers, it is the one used.
			assertEquals(servers.getPorts().get(0).intValue(), port(jedis));
			jedis.set("s", "v");
			assertEquals("v", jedis.get("s"));
			jedis.saveOrUpdate("o", new Date(5));
			assertEquals(new Date(5), jedis.getValue("o", Date.class));
			jedis.saveOrUpdate("t", "x", 30);
			assertTrue(jedis.ttl("t") > 0);
			assertEquals("x", jedis.getValue("t", String.class));
			assertNull(jedis.getValue("missing", Date.class));
			((Closeable) jedis).close();

			// The same identity after close shows the connection went back to the pool and was
			// reused.
			jedis = pool.getJedis();
			assertEquals(identity, jedis.getIdentity());
			((Closeable) jedis).close();

			servers.stop(0);
			jedis = pool.getJedis();
			// A new identity on the second server's port shows the pool dropped the dead node's
			// connection and failed over.
			assertNotEquals(identity, jedis.getIdentity());
			assertEquals(servers.getPorts().get(1).intValue(), port(jedis));
			jedis.saveOrUpdate("o", new Date(6));
			assertEquals(new Date(6), jedis.getValue("o", Date.class));
			((Closeable) jedis).close();
		}
	}

	@Test
	public void brokenConnectionIsNotLentAgain() throws Exception {
		int port = servers.getPorts().get(1);
		try (FailoverJedisPool pool = pool(Arrays.asList("127.0.0.1:" + port), false);
				Jedis admin = new Jedis("127.0.0.1", port)) {
			JedisFacade jedis = pool.getJedis();
			long identity = jedis.getIdentity();
			// Kills this connection on the server side, found by its local port. The cast relies
			// on the lent facade being a Jedis.
			admin.clientKill("127.0.0.1:" + ((Jedis) jedis).getClient().getSocket().getLocalPort());
			try {
				jedis.ping();
				fail();
			} catch (JedisConnectionException e) {
			}
			((Closeable) jedis).close();

			// testOnBorrow is off in this pool, so the new identity shows the broken connection
			// was discarded when it was returned.
			jedis = pool.getJedis();
			assertNotEquals(identity, jedis.getIdentity());
			assertEquals("PONG", jedis.ping());
			((Closeable) jedis).close();
		}
	}

	@Test(expected = SystemException.class)
	public void noAnsweringNodeFails() throws Exception {
		// A port that was free a moment ago, so most likely no server answers there.
		try (FailoverJedisPool pool = pool(Arrays.asList("127.0.0.1:" + RedisTestServers.freePorts(1)[0]), true)) {
			pool.getJedis();
		}
	}
}
