/*
 * Tests TokenSessionManager in two setups from one Spring context on a three-node Redis Cluster:
 * one keeps sessions in memory and one also stores them through RedisSessionStore under PREFIX.
 * Both read the token from the X-Token header and make the original session id "user@" plus the
 * remote address. Both ask a validator lambda that records its arguments in asked and returns
 * verdict. Each manager call runs through in(), which binds a request to the thread for the call
 * and unbinds it after. Further tests cover expiry of memory sessions, the token getter's transfer
 * ways, unknown tokens, missing strategies and RedisSessionStore directly.
 */
package cn.com.telmezo.commons.security.session.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.redis.JedisCluster;
import cn.com.telmezo.commons.redis.RedisClusterManager;
import cn.com.telmezo.commons.redis.RedisTestServers;
import cn.com.telmezo.commons.security.session.TokenSession;
import redis.clients.jedis.JedisPoolConfig;

public class TokenSessionManagerTest {
	/**
	 * Redis keys of stored sessions are this prefix plus the token.
	 */
	private static final String PREFIX = "issue9:session:";
	private static RedisTestServers servers;
	private static AnnotationConfigApplicationContext context;
	/** What the validator was last asked: the original id and the timeout. */
	static String asked;
	/**
	 * What the validator lambda returns; tests set it before calling isValidSession.
	 */
	static boolean verdict;

	@Configuration
	static class Config {
		@Bean
		public RedisClusterManager redisClusterManager() {
			// This is the context's only Redis setup. The RedisSessionStores below, including the
			// one in redisStoreRemovesTheTokensSession, are given only a key prefix.
			RedisClusterManager manager = new RedisClusterManager();
			manager.setAddressList(servers.getAddresses());
			manager.setTimeout(2000);
			manager.setMaxRedirections(5);
			manager.setConfig(new JedisPoolConfig());
			return manager;
		}

		@Bean
		public TokenSessionManager memoryManager() {
			return manager(false);
		}

		@Bean
		public TokenSessionManager redisManager() {
			return manager(true);
		}

		private TokenSessionManager manager(boolean store) {
			TokenSessionManager manager = new TokenSessionManager();
			RequestTokenGetterImpl getter = new RequestTokenGetterImpl();
			getter.setTransferWay(IRequestTokenGetter.TRANSFER_WAY_HEADER);
			getter.setTokenName("X-Token");
			manager.setTokenGetter(getter);
			manager.setSessionIdGenerator(request -> "user@" + request.getRemoteAddr());
			manager.setSessionValidator((session, expectedSessionId, timeout) -> {
				asked = expectedSessionId + "/" + timeout;
				return verdict;
			});
			manager.setTokenTimeout(30);
			if (store) {
				RedisSessionStore sessionStore = new RedisSessionStore();
				sessionStore.setStoreKeyPrev(PREFIX);
				manager.setSessionNeedStore(true);
				manager.setSessionStore(sessionStore);
			}
			return manager;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		servers = RedisTestServers.cluster(3);
		context = new AnnotationConfigApplicationContext(Config.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (context != null) {
			context.getBean(JedisCluster.class).close();
			context.close();
		}
		if (servers != null)
			servers.close();
	}

	/**
	 * The finally unbinds the request even when the call throws, so no request stays bound to the
	 * thread for the next call.
	 */
	static <T> T in(TokenSessionManager manager, HttpServletRequest request, Callable<T> call) throws Exception {
		manager.setHttpServletRequest(request);
		try {
			return call.call();
		} finally {
			manager.removeHttpServletRequest();
		}
	}

	static MockHttpServletRequest withToken(String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("X-Token", token);
		return request;
	}

	@Test
	public void tokenGivesTheSameSessionInMemoryAndInRedis() throws Exception {
		TokenSessionManager memory = context.getBean("memoryManager", TokenSessionManager.class);
		TokenSessionManager redis = context.getBean("redisManager", TokenSessionManager.class);
		JedisCluster cluster = context.getBean(JedisCluster.class);
		for (TokenSessionManager manager : Arrays.asList(memory, redis)) {
			MockHttpServletRequest first = new MockHttpServletRequest();
			first.setRemoteAddr("10.1.2.3");
			HttpSession session = in(manager, first, manager::getSession);
			String token = session.getId();
			// The token is made only of URL-safe characters and differs from the original id, so
			// it is not the generator's value.
			assertTrue(token, token.matches("[A-Za-z0-9_-]+"));
			assertNotEquals("user@10.1.2.3", token);
			// Only the Redis-backed manager writes PREFIX plus the token.
			assertEquals(manager == redis, cluster.exists(PREFIX + token));

			MockHttpServletRequest next = withToken(token);
			HttpSession again = in(manager, next, () -> manager.getSession(false));
			assertEquals(token, again.getId());
			// The memory manager returns the very same object, while the Redis one may rebuild it
			// from the store.
			if (manager == memory)
				assertSame(session, again);
			assertEquals("user@10.1.2.3", in(manager, next, manager::getOriginalSessionId));
			// Flipping verdict shows isValidSession returns the validator's answer, and asked
			// shows it received the original id and the timeout.
			verdict = true;
			assertTrue(in(manager, next, manager::isValidSession));
			assertEquals("user@10.1.2.3/30", asked);
			verdict = false;
			assertFalse(in(manager, next, manager::isValidSession));

			in(manager, next, () -> {
				manager.logout();
				return null;
			});
			// After logout the token finds no session, and the Redis key is gone.
			assertNull(in(manager, next, () -> manager.getSession(false)));
			assertFalse(cluster.exists(PREFIX + token));
		}
	}

	@Test
	public void memorySessionIsDroppedOnceItsTokenTimedOut() throws Exception {
		TokenSessionManager manager = new TokenSessionManager();
		manager.setTokenGetter(new RequestTokenGetterImpl());
		// nanoTime makes each generated id differ, so two sessions never share one.
		manager.setSessionIdGenerator(request -> "id" + System.nanoTime());
		manager.setTokenTimeout(1);
		// getSessionId with no token creates a session and gives its token, which is the map key
		// checked below.
		String token = in(manager, new MockHttpServletRequest(), manager::getSessionId);
		// Sleeps 61 seconds, after which the test expects the timeout of 1 to have run out.
		Thread.sleep(61000);
		in(manager, new MockHttpServletRequest(), manager::getSession);
		// The next getSession drops the expired entry and adds its own new session, leaving
		// exactly one.
		assertFalse(manager.tokenSessionMap.containsKey(token));
		assertEquals(1, manager.tokenSessionMap.size());
	}

	@Test
	public void tokenTravelsInCookieHeaderOrParameter() {
		RequestTokenGetterImpl getter = new RequestTokenGetterImpl();
		MockHttpServletRequest request = new MockHttpServletRequest();
		// A request with no token anywhere gives null.
		assertNull(getter.getToken(request));
		request.setCookies(new Cookie("other", "x"), new Cookie("token", "c1"), new Cookie("token", "c2"));
		request.addHeader("token", "h");
		request.addParameter("token", "p");
		// The default way reads the cookie named "token", and of two such cookies the first wins.
		assertEquals("c1", getter.getToken(request));
		getter.setTransferWay(IRequestTokenGetter.TRANSFER_WAY_HEADER);
		assertEquals("h", getter.getToken(request));
		getter.setTransferWay(IRequestTokenGetter.TRANSFER_WAY_PARAMETER);
		assertEquals("p", getter.getToken(request));
		// An empty token name leaves the parameter still found under "token".
		getter.setTokenName("");
		assertEquals("p", getter.getToken(request));
		// A transfer way other than the known ones is refused.
		assertThrows(SystemException.class, () -> getter.setTransferWay("body"));
	}

	@Test
	public void unknownOrMissingTokenFindsNoSessionWithoutCreate() throws Exception {
		for (String name : Arrays.asList("memoryManager", "redisManager")) {
			TokenSessionManager manager = context.getBean(name, TokenSessionManager.class);
			// Without create, a missing token and an unknown token both find no session, and an
			// unknown token is not valid.
			assertNull(in(manager, new MockHttpServletRequest(), () -> manager.getSession(false)));
			assertNull(in(manager, withToken("unknown"), () -> manager.getSession(false)));
			assertFalse(in(manager, withToken("unknown"), manager::isValidSession));
		}
	}

	@Test
	public void creatingAndValidatingNeedTheCallersStrategies() throws Exception {
		TokenSessionManager manager = new TokenSessionManager();
		manager.setTokenGetter(new RequestTokenGetterImpl());
		MockHttpServletRequest request = new MockHttpServletRequest();
		// No id generator is set, so creating a session fails, and an empty generated id fails as
		// well.
		assertThrows(SystemException.class, () -> in(manager, request, manager::getSession));
		manager.setSessionIdGenerator(r -> "");
		assertThrows(SystemException.class, () -> in(manager, request, manager::getSession));
		manager.setSessionIdGenerator(r -> "id");
		String token = in(manager, request, manager::getSessionId);
		request.setCookies(new Cookie("token", token));
		// A session exists for the cookie's token, but with no validator set the validity check
		// throws.
		assertThrows(SystemException.class, () -> in(manager, request, manager::isValidSession));
	}

	@Test
	public void redisStoreRemovesTheTokensSession() {
		RedisSessionStore store = new RedisSessionStore();
		store.setStoreKeyPrev(PREFIX + "remove:");
		TokenSession session = new TokenSession();
		session.setId("t1");
		session.setAttribute("user", "u1");
		// Stores under PREFIX + "remove:" + "t1". removeSession returns the removed session, and
		// the key is then gone from Redis.
		store.storeSession("t1", session, null, null);
		assertEquals("u1", store.getSession("t1").getAttribute("user"));
		assertEquals("t1", store.removeSession("t1").getId());
		assertNull(store.getSession("t1"));
		assertFalse(context.getBean(JedisCluster.class).exists(PREFIX + "remove:t1"));
	}
}
