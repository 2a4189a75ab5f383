/*
 * Checks that I18NUtil.getMessage picks the message for the current request's locale. The test
 * uses a StaticApplicationContext holding SpringServiceFactory and two locale messages, plus a
 * mock request bound to RequestContextHolder. It also checks I18nConfiguation's static default
 * language after a setting file is set.
 */
package cn.com.telmezo.commons.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.spring.SpringServiceFactory;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class I18nTest {

	@Test
	public void messageInTheClientLocale() {
		StaticApplicationContext context = new StaticApplicationContext();
		context.registerSingleton("springServiceFactory", SpringServiceFactory.class);
		context.getStaticMessageSource().addMessage("hello", Locale.US, "Hello {0}");
		context.getStaticMessageSource().addMessage("hello", Locale.CHINA, "你好{0}");
		context.refresh();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/admin/index");
		request.addPreferredLocale(Locale.CHINA);
		// Binds the mock request to this thread. The finally block resets it so later tests on the
		// thread do not see it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertEquals("你好张三", I18NUtil.getMessage("hello", "张三"));
			// The attribute under this name is removed before the locale changes, so the next
			// lookup reads the request's locale again.
			request.removeAttribute("cn.com.telmezo.commons.web.client.ClientInfoHolder");
			// MockHttpServletRequest puts an added preferred locale first, so US now leads.
			request.addPreferredLocale(Locale.US);
			assertEquals("Hello Tom", I18NUtil.getMessage("hello", "Tom"));
		} finally {
			RequestContextHolder.resetRequestAttributes();
			context.close();
		}
	}

	@Test
	public void defaultLanguageFromSettingsFile() {
		I18nConfiguation conf = new I18nConfiguation();
		// getDefaultLanguage is static, so the last setLanguageSettingFile call decides it. Here
		// null gives US, and the missing file below gives CHINA.
		conf.setLanguageSettingFile(null);
		assertEquals(Locale.US, I18nConfiguation.getDefaultLanguage());
		assertTrue(I18nConfiguation.isDefaultLanguage(Locale.US));
		assertFalse(I18nConfiguation.isDefaultLanguage(Locale.CHINA));

		I18nConfiguation other = new I18nConfiguation();
		other.setLanguageSettingFile("config/i18n/missing.properties");
		assertEquals(Locale.CHINA, I18nConfiguation.getDefaultLanguage());
	}
}
