/*
 * Checks exception codes and MessageFormat-style arguments without Spring, the refusal of an
 * anonymous PromptException subclass that has no sub-code, and message lookup from a Spring
 * message source reached through SpringServiceFactory.
 */
package cn.com.telmezo.commons.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.com.telmezo.commons.spring.SpringServiceFactory;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticApplicationContext;

public class ExceptionsTest {

	@Test
	public void codesAndMessagesWithoutSpring() {
		assertEquals("S", new SystemException("x").getCode());
		assertEquals("B", new BusinessException("x").getCode());
		assertEquals("B0001", new HasNotPermissionException("x").getCode());
		assertEquals("P", new PromptException("x").getCode());
		assertEquals("U", UserException.getCode());
		assertEquals("L", LoginException.getCode());
		// Arguments fill {0}; with no arguments, as on the next line, the pattern is left
		// unchanged.
		assertEquals("订单1不存在", new BusinessException("订单{0}不存在", null, 1).getMessage());
		assertEquals("plain {0}", new BusinessException("plain {0}").getMessage());
		Throwable cause = new IllegalStateException("inner");
		assertSame(cause, new SystemException("outer", cause).getCause());
	}

	@Test(expected = RuntimeException.class)
	public void promptSubclassWithoutSubCodeIsRefused() {
		// An anonymous subclass of PromptException; its getCode must throw.
		new PromptException("x") {
			private static final long serialVersionUID = 1L;
		}.getCode();
	}

	@Test
	public void messagesFromSpringMessageSource() {
		StaticApplicationContext context = new StaticApplicationContext();
		// Registered so that message lookup can find this context.
		context.registerSingleton("springServiceFactory", SpringServiceFactory.class);
		context.getStaticMessageSource().addMessage("order.missing", Locale.CHINA, "订单{0}不存在");
		context.refresh();
		LocaleContextHolder.setLocale(Locale.CHINA);
		try {
			assertEquals("订单7不存在", new NormalException("order.missing", null, 7).getMessage());
			// An unknown key comes back as the key itself.
			assertEquals("no such key", MessageUtil.getMessage("no such key"));
		} finally {
			// Runs even when an assertion fails, so the CHINA locale and the context do not leak
			// into later tests.
			LocaleContextHolder.resetLocaleContext();
			context.close();
		}
	}
}
