/*
 * Checks that consumer thread-local context crosses a Dubbo call: invoke level, invoke id, the
 * assemble type requested of the next level, and the web context path. It also checks that
 * QueryParam paging results come back and that a BusinessException arrives with its message and
 * cause. One protocol serves the same implementation under two groups. "chain" uses the filter
 * names in Contants, which rely on the lists in FilterConfig. "plain" names its revert and binding
 * filters one by one. @Before sets the consumer context for every test, and the provider echoes
 * what it sees as a pipe-joined string.
 */
package cn.com.telmezo.commons.dubbo.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;
import cn.com.telmezo.commons.dubbo.InJvmDubbo;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.interceptor.InvokeIdHolder;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;
import cn.com.telmezo.commons.query.Page;
import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.util.RuntimeContext;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * One service exported twice over Dubbo: group "chain" behind the provider filter chain, group
 * "plain" behind the plain revert filters, each called through its consumer counterpart.
 */
public class DubboFiltersTest {

	public interface ContextService {
		/** What the provider sees: invoke level|invoke id|requested type|context path|needTotal. */
		String context(QueryParam param);

		void fail(String message, boolean withCause);
	}

	public static class ContextServiceImpl implements ContextService {
		@Override
		public String context(QueryParam param) {
			String seen = InvokeInfoHolder.get() + "|" + InvokeIdHolder.getInvokeId() + "|" + AssembleTypeHolder.getOnNextLevel()
					+ "|" + RuntimeContext.getContextPath() + "|" + param.needTotal();
			// The provider fills in total and hasNextPage only when they are asked for; the tests
			// expect them copied back onto the consumer's QueryParam.
			if (param.needTotal()) {
				param.setTotal(42);
				param.setHasNextPage(true);
			}
			return seen;
		}

		@Override
		public void fail(String message, boolean withCause) {
			// The two forms let the test check which cause the consumer receives.
			throw withCause ? new BusinessException(message, new IllegalArgumentException("root")) : new BusinessException(message);
		}
	}

	@Configuration
	static class FilterConfig {
		@Bean
		DubboFilterFactory dubboFilterFactory() {
			DubboFilterFactory factory = new DubboFilterFactory();
			// Consumer filters set the context; the provider filters, with
			// ExceptionHandleProviderDubboFilter first, restore it on the provider side.
			factory.setConsumerDubboFilters(Arrays.asList(new QueryParamConsumerDubboFilter(), new InvokeInfoConsumerDubboFilter(),
					new InvokeIdConsumerDubboFilter(), new AssembleTypeConsumerDubboFilter()));
			factory.setProviderDubboFilters(Arrays.asList(new ExceptionHandleProviderDubboFilter(), new QueryParamProviderDubboFilter(),
					new InvokeInfoProviderDubboFilter(), new InvokeIdProviderDubboFilter(), new AssembleTypeProviderDubboFilter()));
			return factory;
		}
	}

	private static AnnotationConfigApplicationContext context;

	private static ContextService chain;

	private static ContextService plain;

	@BeforeClass
	public static void start() {
		// The Spring context holding the filter lists starts before any export and is closed after
		// Dubbo stops.
		context = new AnnotationConfigApplicationContext(FilterConfig.class);
		ProtocolConfig protocol = InJvmDubbo.protocol("all");
		ContextService service = new ContextServiceImpl();
		InJvmDubbo.export(ContextService.class, service, "chain", Contants.FILTER_PROVIDER, protocol);
		// The same instance is exported twice; the group decides which filters run.
		InJvmDubbo.export(ContextService.class, service, "plain", "generalRevert,invokeInfoRevert,invokeIdRevert,assembleTypeRevert", protocol);
		chain = InJvmDubbo.refer(ContextService.class, "chain", Contants.FILTER_CONSUMER, null, protocol);
		plain = InJvmDubbo.refer(ContextService.class, "plain", "generalBinding,invokeInfoBinding,invokeIdBinding,assembleTypeBinding", null, protocol);
	}

	@AfterClass
	public static void stop() {
		InJvmDubbo.stop();
		context.close();
	}

	/** The consumer's context: invoke level 2 with its id, a DTO type asked of the next level, a web context path. */
	@Before
	public void consumerContext() {
		// These four values are what every test, apart from the last, expects the provider to
		// report.
		InvokeInfoHolder.set(2);
		InvokeIdHolder.set(2, "invoke-2");
		AssembleTypeHolder.requireType(Page.class);
		RuntimeContext.setContextPath("/shop");
	}

	@Test
	public void contextArrivesThroughTheFilterChains() {
		// Page.class is turned into text as "class " followed by its name.
		assertEquals("2|invoke-2|" + Page.class + "|/shop|false", chain.context(new QueryParam()));
		// After the call, the requested type is gone from the consumer.
		assertNull("the requested type is taken off the consumer", AssembleTypeHolder.getOnNextLevel());
	}

	@Test
	public void aQueryParamThatNeedsItsTotalGetsTotalAndNextPageBack() {
		QueryParam param = new QueryParam();
		param.setNeedTotal();
		assertTrue(chain.context(param).endsWith("|true"));
		// The provider set 42 and hasNextPage on its own copy; they show up here on the consumer's
		// object.
		assertEquals(Integer.valueOf(42), param.getTotal());
		assertTrue(param.isHasNextPage());

		QueryParam noTotal = new QueryParam();
		chain.context(noTotal);
		// Without needTotal, no total comes back.
		assertNull(noTotal.getTotal());
	}

	@Test
	public void aBusinessExceptionReachesTheConsumerWithItsMessage() {
		// Without a cause, the RpcException's cause is the BusinessException. With one, the cause
		// is the BusinessException's own IllegalArgumentException.
		assertFails("库存不足", null, false);
		assertFails("余额不足", IllegalArgumentException.class, true);
	}

	private void assertFails(String message, Class<?> cause, boolean withCause) {
		try {
			chain.fail(message, withCause);
			fail();
		} catch (RpcException e) {
			assertEquals(message, e.getMessage());
			assertEquals(cause == null ? BusinessException.class : cause, e.getCause().getClass());
		}
	}

	@Test
	public void thePlainFiltersCarryTheSameContextByTheirNames() {
		QueryParam param = new QueryParam();
		param.setNeedTotal();
		assertEquals("2|invoke-2|" + Page.class + "|/shop|true", plain.context(param));
		assertEquals(Integer.valueOf(42), param.getTotal());
		assertTrue(param.isHasNextPage());
		assertNull(AssembleTypeHolder.getOnNextLevel());
	}

	@Test
	public void withoutConsumerContextTheProviderGetsNone() {
		// Clears all four holders. The provider then reports null for the first three and an empty
		// context path.
		InvokeInfoHolder.set(null);
		InvokeIdHolder.INVOKE_ID_HOLDER.remove();
		AssembleTypeHolder.removeAll();
		RuntimeContext.setContextPath(null);
		assertEquals("null|null|null||false", chain.context(new QueryParam()));
		assertEquals("null|null|null||false", plain.context(new QueryParam()));
	}
}
