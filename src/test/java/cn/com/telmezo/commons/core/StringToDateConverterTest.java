/*
 * Checks that StringToDateConverter, registered in a Spring formatting conversion service, turns
 * text in the yyyy-MM-dd and yyyy-MM-dd HH:mm:ss patterns into a Date and blank text into null.
 * Any other text surfaces as a ConversionFailedException whose cause is a SystemException.
 */
package cn.com.telmezo.commons.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.telmezo.commons.exception.SystemException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.ConversionService;
import org.springframework.format.support.FormattingConversionServiceFactoryBean;

public class StringToDateConverterTest {

	/**
	 * Builds a fresh service that holds only this converter; afterPropertiesSet must run before
	 * getObject, because the factory bean creates the service there.
	 */
	private ConversionService conversionService() {
		FormattingConversionServiceFactoryBean factory = new FormattingConversionServiceFactoryBean();
		factory.setConverters(java.util.Collections.singleton(new StringToDateConverter()));
		factory.afterPropertiesSet();
		return factory.getObject();
	}

	@Test
	public void convertsBothPatternsAndBlank() throws Exception {
		ConversionService service = conversionService();
		// Expected values are parsed by SimpleDateFormat in the JVM's default zone, so the
		// converter's Date must match them to the second.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16"), service.convert("2026-12-16", Date.class));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 08:30:05"),
				service.convert("2026-12-16 08:30:05", Date.class));
		// Whitespace-only text counts as blank and yields null instead of an error.
		assertNull(service.convert(" ", Date.class));
	}

	@Test
	public void badTextFailsWithSystemException() {
		try {
			conversionService().convert("16/12/2026", Date.class);
		} catch (ConversionFailedException e) {
			// The service wraps the converter's exception, so the SystemException is checked as
			// the cause. The return skips the AssertionError, which is reached only when nothing
			// was thrown.
			assertEquals(SystemException.class, e.getCause().getClass());
			return;
		}
		throw new AssertionError("no failure");
	}
}
