/*
 * Tests the project's XML namespace, bound to prefix "t", by building a
 * GenericXmlApplicationContext from XML written in memory. context() wraps the given elements in a
 * beans root that declares the namespace and its schema, and the context is loaded and refreshed
 * at once. Tests check what component-scan registers with and without default filters. They also
 * check that mvc-annotation-driven yields a SpringFilterHandlerAdapter with only the configured
 * message converters, and that schema validation rejects an attribute the schema does not declare.
 */
package cn.com.telmezo.commons.spring.tags.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.web.spring.servlet.filter.SpringFilterHandlerAdapter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * The project's XML namespace, as a Spring XML file uses it.
 */
public class TagExtNamespaceHandlerTest {

	/**
	 * The package of this test, so scanning finds the nested classes Scanned and Plain.
	 */
	private static final String PACKAGE = "cn.com.telmezo.commons.spring.tags.config";

	@Component
	public static class Scanned {
	}

	public static class Plain {
	}

	private static GenericXmlApplicationContext context(String elements) {
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:t='http://www.telmezo.com.cn/schema/commons'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.telmezo.com.cn/schema/commons http://www.telmezo.com.cn/schema/commons/telmezo-commons.xsd'>"
				+ elements + "</beans>";
		// UTF-8 bytes match the default encoding an XML parser assumes when the text has no
		// declaration.
		return new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void componentScanRegistersTheAnnotatedBeansOfThePackage() {
		try (GenericXmlApplicationContext context = context("<t:component-scan base-package='" + PACKAGE + "'/>")) {
			// Only the @Component class is registered, because Plain carries no annotation.
			assertEquals(1, context.getBeanNamesForType(Scanned.class).length);
			assertEquals(0, context.getBeanNamesForType(Plain.class).length);
		}
	}

	@Test
	public void componentScanReadsItsFilters() {
		// Turning default filters off drops @Component detection, and the assignable include
		// filter adds Plain by its class name instead.
		try (GenericXmlApplicationContext context = context("<t:component-scan base-package='" + PACKAGE
				+ "' use-default-filters='false'><t:include-filter type='assignable' expression='" + Plain.class.getName()
				+ "'/></t:component-scan>")) {
			assertEquals(0, context.getBeanNamesForType(Scanned.class).length);
			assertEquals(1, context.getBeanNamesForType(Plain.class).length);
		}
	}

	@Test
	public void mvcAnnotationDrivenIsSpringsWithTheFilteringAdapter() {
		try (GenericXmlApplicationContext context = context("<t:mvc-annotation-driven><t:message-converters register-defaults='false'>"
				+ "<bean class='" + StringHttpMessageConverter.class.getName() + "'/></t:message-converters></t:mvc-annotation-driven>")) {
			RequestMappingHandlerAdapter adapter = context.getBean(RequestMappingHandlerAdapter.class);
			assertTrue(adapter instanceof SpringFilterHandlerAdapter);
			// With register-defaults off, the single StringHttpMessageConverter is the only
			// converter.
			assertEquals(1, adapter.getMessageConverters().size());
		}
	}

	@Test
	public void theSchemaRejectsWhatTheParsersDoNotRead() {
		try {
			// close() and fail() are reached only if the unknown attribute was accepted.
			context("<t:component-scan base-package='" + PACKAGE + "' unknown='1'/>").close();
			fail();
		} catch (BeanDefinitionStoreException e) {
			// The message comes from XML schema validation, which names the attribute that is not
			// allowed.
			assertTrue(e.getMessage(), e.getMessage().contains("'unknown' is not allowed"));
		}
	}
}
