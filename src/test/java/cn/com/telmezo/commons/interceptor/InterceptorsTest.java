/*
 * Starts a Spring context where BeanNameAutoProxyCreator beans wrap beans in class proxies. Inner
 * and Outer get the invoke-info, invoke-id and assemble-info interceptors, Stock gets invoke-info
 * and idempotent, and Report gets the debug interceptor. Tests read thread-bound holders from
 * inside proxied methods to check nesting levels, per-call ids and the requested type. Four equal
 * idempotent calls are started at once to check that one run is shared, and log4j events are
 * captured to check one line per call.
 */
package cn.com.telmezo.commons.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.interceptor.annotation.Idempotent;
import cn.com.telmezo.commons.query.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = InterceptorsTest.Config.class)
public class InterceptorsTest {

	/** Level/local level/invoke id/requested type, as a called method sees them. */
	static String seen() {
		// Joins the four values with "/" so a test can split them back by position.
		return InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + "/" + InvokeIdHolder.getInvokeId() + "/" + AssembleTypeHolder.get();
	}

	public static class Inner {
		public String where() {
			return seen();
		}
	}

	/**
	 * Calls Inner through its injected proxy, so the interceptors run again one level deeper.
	 */
	public static class Outer {
		@Autowired
		Inner inner;

		public List<String> call() {
			String here = seen();
			// Asks for Page on the next level down, so the inner call sees it in its fourth part.
			// Once that call returns, getOnNextLevel is expected to be null.
			AssembleTypeHolder.requireType(Page.class);
			return Arrays.asList(here, inner.where(), String.valueOf(AssembleTypeHolder.getOnNextLevel()));
		}
	}

	/**
	 * Uses the first argument as the key, so calls with the same first argument count as equal.
	 * setMethodInvocation must come before getKey.
	 */
	public static class FirstArgument implements IdempotentCondition {
		private MethodInvocation invocation;

		@Override
		public void setMethodInvocation(MethodInvocation invocation) {
			this.invocation = invocation;
		}

		@Override
		public Object getKey() {
			return invocation.getArguments()[0];
		}
	}

	/**
	 * Static and shared across this class's tests, counting real runs of reserve. Only the reserve
	 * test reads it.
	 */
	static final AtomicInteger RUNS = new AtomicInteger();

	public static class Stock {
		@Idempotent(FirstArgument.class)
		public List<String> reserve(String key, boolean fail) throws InterruptedException {
			RUNS.incrementAndGet();
			// The 300 ms pause keeps the first run in progress while the other three equal calls
			// arrive.
			Thread.sleep(300);
			if (fail) {
				throw new BusinessException("售罄");
			}
			// A fresh list for each real run. Every waiting caller must get equal contents.
			return new ArrayList<String>(Arrays.asList(key, "reserved"));
		}

		@Idempotent(FirstArgument.class)
		public Object hold(String key) throws InterruptedException {
			Thread.sleep(300);
			return new Object();
		}
	}

	public static class Report {
		/**
		 * sleep lets a test push a call past the 150 ms warn time.
		 */
		public List<String> rows(String name, int count, long sleep) throws InterruptedException {
			Thread.sleep(sleep);
			return new ArrayList<String>(Arrays.asList(name, name));
		}

		public void broken() {
			throw new BusinessException("坏了");
		}
	}

	@Configuration
	static class Config {
		@Bean Inner inner() { return new Inner(); }
		@Bean Outer outer() { return new Outer(); }
		@Bean Stock stock() { return new Stock(); }
		@Bean Report report() { return new Report(); }
		@Bean InvokeInfoInterceptor invokeInfoInterceptor() { return new InvokeInfoInterceptor(); }
		@Bean InvokeIdInterceptor invokeIdInterceptor() { return new InvokeIdInterceptor(); }
		@Bean AssembleInfoInterceptor assembleInfoInterceptor() { return new AssembleInfoInterceptor(); }
		@Bean IdempotentInvokeInterceptor idempotentInvokeInterceptor() { return new IdempotentInvokeInterceptor(); }

		@Bean
		MethodInvokeDebugInterceptor methodInvokeDebugInterceptor() {
			MethodInvokeDebugInterceptor interceptor = new MethodInvokeDebugInterceptor();
			// Calls lasting over 150 ms are logged at WARN, so the 200 ms call below lands there.
			interceptor.setWarnTime(150);
			return interceptor;
		}

		/**
		 * A static bean method lets the creator be built without first building Config.
		 */
		@Bean static BeanNameAutoProxyCreator levelProxies() {
			// Interceptor names run in the listed order, with invokeInfoInterceptor outermost.
			return proxies(new String[] { "inner", "outer" }, "invokeInfoInterceptor", "invokeIdInterceptor", "assembleInfoInterceptor");
		}

		@Bean static BeanNameAutoProxyCreator idempotentProxies() {
			return proxies(new String[] { "stock" }, "invokeInfoInterceptor", "idempotentInvokeInterceptor");
		}

		@Bean static BeanNameAutoProxyCreator debugProxies() {
			return proxies(new String[] { "report" }, "methodInvokeDebugInterceptor");
		}

		private static BeanNameAutoProxyCreator proxies(String[] beanNames, String... interceptorNames) {
			BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
			creator.setBeanNames(beanNames);
			creator.setInterceptorNames(interceptorNames);
			// Class proxies are needed because the beans implement no interfaces and are injected
			// by their concrete types.
			creator.setProxyTargetClass(true);
			return creator;
		}
	}

	@Autowired
	private Outer outer;

	@Autowired
	private Stock stock;

	@Autowired
	private Report report;

	@Test
	public void eachProxiedCallGetsItsLevelAnIdAndTheTypeAskedOfIt() {
		List<String> seen = outer.call();
		String[] here = seen.get(0).split("/");
		String[] there = seen.get(1).split("/");
		// The outer call is at level 0 with no type, and the inner call at level 1 sees Page. The
		// third part is the invoke id.
		assertEquals(Arrays.asList("0", "0", "null"), Arrays.asList(here[0], here[1], here[3]));
		assertEquals(Arrays.asList("1", "1", Page.class.toString()), Arrays.asList(there[0], there[1], there[3]));
		// Each call gets a 32-character id of its own.
		assertEquals(32, here[2].length());
		assertEquals(32, there[2].length());
		assertNotEquals(here[2], there[2]);
		assertEquals("the inner call took its type off", "null", seen.get(2));
		// Once the outermost proxied call returns, the holders are empty again.
		assertNull(InvokeInfoHolder.get());
		assertNull(InvokeInfoHolder.getLocal());
		assertNull(InvokeIdHolder.INVOKE_ID_HOLDER.get());
	}

	@Test
	public void concurrentEqualCallsRunOnceAndAllGetTheResultOrTheException() throws Exception {
		// Four concurrent reserve("a") calls each get ["a", "reserved"] while the method runs
		// once.
		for (Object result : together(() -> stock.reserve("a", false))) {
			assertEquals(Arrays.asList("a", "reserved"), result);
		}
		assertEquals(1, RUNS.get());
		// A failure is shared too: each caller gets the BusinessException and RUNS goes up by one
		// only.
		for (Object result : together(() -> stock.reserve("b", true))) {
			assertEquals("售罄", ((BusinessException) result).getMessage());
		}
		assertEquals(2, RUNS.get());
		// After the shared run has finished, an equal call runs again.
		stock.reserve("a", false);
		assertEquals("a later call runs again", 3, RUNS.get());
	}

	@Test
	public void aResultThatCannotBeSharedFailsEveryWaitingCall() throws Exception {
		for (Object result : together(() -> stock.hold("c"))) {
			assertTrue(String.valueOf(result), result instanceof SystemException);
		}
	}

	/** Four calls at once; each gives its result or its exception. */
	private List<Object> together(Callable<Object> call) throws Exception {
		// The latch holds all four tasks until countDown, so they start together within reserve's
		// 300 ms pause.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		CountDownLatch gate = new CountDownLatch(1);
		List<Future<Object>> futures = new ArrayList<Future<Object>>();
		for (int i = 0; i < 4; i++) {
			futures.add(pool.submit(() -> {
				gate.await();
				try {
					return call.call();
				} catch (BusinessException | SystemException e) {
					return e;
				}
			}));
		}
		gate.countDown();
		List<Object> results = new ArrayList<Object>();
		for (Future<Object> future : futures) {
			// get blocks on each future in submission order until all four are done.
			results.add(future.get());
		}
		pool.shutdown();
		return results;
	}

	@Test
	public void oneLogLinePerCallWarnPastWarnTimeAndErrorOnAnException() throws Exception {
		List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();
		Logger logger = Logger.getLogger(MethodInvokeDebugInterceptor.class);
		// INFO is set so the INFO line for the quick call reaches the captured appender.
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		// Sleep 0 gives an INFO line, sleep 200 gives WARN, and broken gives ERROR, for three
		// events in all.
		report.rows("x", 2, 0);
		report.rows("y", 2, 200);
		try {
			report.broken();
		} catch (BusinessException e) {
			// logged
		}
		assertEquals(3, events.size());
		assertEquals(Level.INFO, events.get(0).getLevel());
		// The elapsed time varies, so it is matched as digits. The arguments are rendered in
		// brackets, and the count is the size of the returned list.
		assertTrue(events.get(0).getRenderedMessage(), events.get(0).getRenderedMessage()
				.matches("类: Report, 方法: rows, 耗时: \\d+ms, 参数: \\[\"x\", 2, 0\\], 数量: 2"));
		assertEquals(Level.WARN, events.get(1).getLevel());
		assertEquals(Level.ERROR, events.get(2).getLevel());
		// replaceAll pins the elapsed time to 0ms so the whole line can be compared exactly.
		assertEquals("类: Report, 方法: broken, 耗时: 0ms, 参数: [], 【有异常】", events.get(2).getRenderedMessage().replaceAll("\\d+ms", "0ms"));
	}
}
