/*
 * Integration tests for RedisClusterManager on a live three-node Redis Cluster. The cluster is
 * started by RedisTestServers, then a Spring context is built whose one bean is a
 * RedisClusterManager configured with the servers' addresses and one initializer for keys starting
 * with "prop:". The JedisCluster bean is taken from that context. Tests check that stored objects
 * read back, that misses are loaded once by the first matching initializer and then cached (null
 * results included), that a null initializer is refused, and that byte-array commands accept
 * String keys. All tests share the static cluster and context, so each uses its own key names.
 */
package cn.com.telmezo.commons.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import cn.com.telmezo.commons.exception.SystemException;
import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClusterManagerTest {
	private static RedisTestServers servers;
	private static AnnotationConfigApplicationContext context;
	private static JedisCluster cluster;
	/**
	 * Static so that the bean method in Config and the tests see the same instance and the same
	 * recorded keys.
	 */
	private static final Loader propertyLoader = new Loader("prop");

	public static class Value implements InitializeResult {
		private static final long serialVersionUID = 1L;
		final String text;

		Value(String text) {
			this.text = text;
		}
	}

	/** Loads "name:key"; a key ending in "null" loads null. */
	static class Loader implements Initializer {
		final String name;
		/**
		 * Every key initialize was asked for, in call order; a key listed once proves later reads
		 * were served from Redis.
		 */
		final List<String> keys = new ArrayList<>();

		Loader(String name) {
			this.name = name;
		}

		@Override
		public InitializeResult initialize(String key) {
			keys.add(key);
			// For example, the loader named "prop" asked for "prop:1" returns a Value with text
			// "prop:prop:1", and any key such as "order:null" returns null.
			return key.endsWith("null") ? null : new Value(name + ":" + key);
		}
	}

	static KeyPattern prefix(String prefix) {
		return key -> key.startsWith(prefix);
	}

	@Configuration
	static class Config {
		@Bean
		public RedisClusterManager redisClusterManager() {
			RedisClusterManager manager = new RedisClusterManager();
			manager.setAddressList(servers.getAddresses());
			manager.setTimeout(2000);
			manager.setMaxRedirections(5);
			manager.setConfig(new JedisPoolConfig());
			// A LinkedHashMap keeps the patterns in the order they were put.
			Map<KeyPattern, Initializer> initializers = new LinkedHashMap<>();
			initializers.put(prefix("prop:"), propertyLoader);
			manager.setInitializers(initializers);
			return manager;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The servers must run before the context is built, because the bean method reads
		// servers.getAddresses().
		servers = RedisTestServers.cluster(3);
		context = new AnnotationConfigApplicationContext(Config.class);
		// The manager is a FactoryBean, so asking the context for a JedisCluster gives the object
		// it produces.
		cluster = context.getBean(JedisCluster.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each check allows start() to have failed part way and left later fields unset.
		if (cluster != null)
			cluster.close();
		if (context != null)
			context.close();
		if (servers != null)
			servers.close();
	}

	@Test
	public void cachesObjectsAndLoadsMissesByInitializers() {
		RedisClusterManager manager = RedisClusterManager.get();
		// The "&" prefix makes Spring return the FactoryBean itself, which shows get() hands out
		// the instance Spring created.
		assertSame(manager, context.getBean("&redisClusterManager"));
		Loader called = new Loader("call");
		// Added at run time next to the "prop:" initializer from Config.
		manager.registerInitializer(prefix("call:"), called);

		manager.set("plain", new Value("a"));
		assertEquals("a", manager.get(Value.class, "plain").text);
		// Storing null and reading it back gives null rather than an error.
		manager.set("nothing", null);
		assertNull(manager.get(Value.class, "nothing"));

		for (Loader loader : Arrays.asList(propertyLoader, called)) {
			String key = loader.name + ":1";
			// The first get misses, so the loader builds for example "call:call:1" and the manager
			// writes it to Redis, as the next line checks. The second get must then come from
			// Redis, because the loader's keys list holds the key only once.
			assertEquals(loader.name + ":" + key, manager.get(Value.class, key).text);
			assertNotNull(cluster.getBytes(key));
			assertEquals(loader.name + ":" + key, manager.get(Value.class, key).text);
			assertEquals(Arrays.asList(key), loader.keys);
		}
	}

	@Test
	public void firstAcceptingPatternLoadsAndNullResultsAreCached() {
		RedisClusterManager manager = RedisClusterManager.get();
		Loader first = new Loader("first");
		Loader second = new Loader("second");
		// Registered first but never matching "order:" keys, so it must not be chosen just for
		// being earlier.
		manager.registerInitializer(prefix("x:no"), second);
		manager.registerInitializer(prefix("order:"), first);
		// Each prefix() call makes a new KeyPattern object, so the two "order:" patterns are
		// separate entries. The assertions below expect the one registered earlier to do the
		// loading.
		manager.registerInitializer(prefix("order:"), second);

		assertEquals("first:order:1", manager.get(Value.class, "order:1").text);
		assertNull(manager.get(Value.class, "order:null"));
		// The repeated read does not reach the loader again, since first.keys lists "order:null"
		// once, so a null result is cached too.
		assertNull(manager.get(Value.class, "order:null"));
		assertEquals(Arrays.asList("order:1", "order:null"), first.keys);
		assertTrue(second.keys.isEmpty());

		// No pattern accepts "unknown:1", so the result is null and nothing is written to Redis.
		assertNull(manager.get(Value.class, "unknown:1"));
		assertFalse(cluster.exists("unknown:1"));
	}

	@Test(expected = SystemException.class)
	public void nullInitializerIsRefused() {
		RedisClusterManager.get().registerInitializer(prefix("none:"), null);
	}

	@Test
	public void byteArrayCommandsTakeStringKeys() {
		// Keys used here differ from the manager tests' keys, so cached values from those tests
		// cannot interfere.
		cluster.set("bytes", new byte[] { 1 });
		assertArrayEquals(new byte[] { 1 }, cluster.getSet("bytes", new byte[] { 2 }));
		assertArrayEquals(new byte[] { 2 }, cluster.getBytes("bytes"));

		cluster.zadd("z", 1, "a");
		cluster.zadd("z", 2, "b");
		cluster.zadd("z", 3, "c");
		// Scores 3 to 1 in descending order give c, b, a. Offset 1 with count 1 leaves just b.
		assertEquals(Arrays.asList("b"), strings(cluster.zrevrangeByScoreBytes("z", 3, 1, 1, 1)));
		// "(3" excludes score 3 and "-inf" has no lower bound, so b then a, within the limit of 5.
		assertEquals(Arrays.asList("b", "a"), strings(cluster.zrevrangeByScoreBytes("z", "(3", "-inf", 0, 5)));

		// rpushx only pushes onto an existing list, so on a missing key it returns length 0 and
		// creates nothing.
		assertEquals(Long.valueOf(0), cluster.rpushx("list", "r".getBytes()));
		cluster.rpush("list", "m");
		// The list is [m], so pushing r gives [m, r], length 2. lpushx then gives [l, m, r], and
		// inserting x before m gives [l, x, m, r], length 4.
		assertEquals(Long.valueOf(2), cluster.rpushx("list", "r".getBytes()));
		assertEquals(Long.valueOf(3), cluster.lpushx("list", "l".getBytes()));
		assertEquals(Long.valueOf(4), cluster.linsert("list", BinaryClient.LIST_POSITION.BEFORE, "m".getBytes(), "x".getBytes()));
		assertEquals(Arrays.asList("l", "x", "m", "r"), cluster.lrange("list", 0, -1));
	}

	/**
	 * Decodes with the platform default charset and keeps the Set's iteration order, which the
	 * assertions expect to follow the score order of the reply.
	 */
	private static List<String> strings(Set<byte[]> values) {
		List<String> strings = new ArrayList<>();
		for (byte[] value : values)
			strings.add(new String(value));
		return strings;
	}
}
