/*
 * Checks bean validation two ways: directly through ValidateUtil.validate, and on method
 * parameters through a Spring proxy carrying ValidationInterceptor. setUp builds one
 * LocalValidatorFactoryBean and registers it with ValidateUtil for all the class's tests, and
 * tearDown closes it. Violations surface as one BusinessException whose message joins each
 * violation's message, each followed by ';'. A ConstraintViolationException with no violations,
 * thrown inside the proxied method, makes the call return null instead.
 */
package cn.com.telmezo.commons.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.validator.interceptor.ValidationInterceptor;

import java.util.Collections;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

public class ValidationTest {

	/**
	 * Two constraints, so one object can break both at once: code must be set and name may have at
	 * most three characters.
	 */
	public static class Order {
		@NotNull(message = "编号不能为空")
		String code;
		@Size(max = 3, message = "名称过长")
		String name;
	}

	public static class OrderService {
		/**
		 * An empty code throws a ConstraintViolationException with an empty violation set;
		 * violationWithoutDetailsInsideCallReturnsNull covers that case.
		 */
		public String save(@NotNull(message = "订单不能为空") Order order) {
			if (order.code.isEmpty()) {
				throw new ConstraintViolationException("empty", Collections.emptySet());
			}
			return order.code;
		}
	}

	private static LocalValidatorFactoryBean factory;

	@BeforeClass
	public static void setUp() {
		factory = new LocalValidatorFactoryBean();
		factory.afterPropertiesSet();
		// The setter is called on a throwaway instance, yet the tests then call the static
		// validate, so they rely on the validator being kept where that static method reaches it.
		new ValidateUtil().setValidator(factory);
	}

	@AfterClass
	public static void tearDown() {
		factory.close();
	}

	@Test
	public void beanViolationsBecomeOneBusinessException() {
		Order order = new Order();
		// "abcd" is four characters, one over the limit of 3, and code is still null, so both
		// messages must appear in the one exception.
		order.name = "abcd";
		try {
			ValidateUtil.validate(order);
			fail();
		} catch (BusinessException e) {
			assertTrue(e.getMessage().contains("编号不能为空;"));
			assertTrue(e.getMessage().contains("名称过长;"));
		}
		order.code = "c";
		// "abc" is exactly at the limit, so this validate must pass without throwing.
		order.name = "abc";
		ValidateUtil.validate(order);
	}

	@Test
	public void interceptorChecksParametersOnSpringProxy() {
		ProxyFactory proxyFactory = new ProxyFactory(new OrderService());
		// Proxies by subclassing, since OrderService implements no interface to proxy.
		proxyFactory.setProxyTargetClass(true);
		proxyFactory.addAdvice(new ValidationInterceptor());
		OrderService service = (OrderService) proxyFactory.getProxy();
		Order order = new Order();
		order.code = "A1";
		assertEquals("A1", service.save(order));
		try {
			// Null breaks the parameter's @NotNull, and the whole message is that constraint's
			// text plus ';'.
			service.save(null);
			fail();
		} catch (BusinessException e) {
			assertEquals("订单不能为空;", e.getMessage());
		}
	}

	@Test
	public void violationWithoutDetailsInsideCallReturnsNull() throws Throwable {
		ProxyFactory proxyFactory = new ProxyFactory(new OrderService());
		proxyFactory.setProxyTargetClass(true);
		proxyFactory.addAdvice(new ValidationInterceptor());
		Order order = new Order();
		order.code = "";
		// The empty code makes save throw its detail-less ConstraintViolationException, which the
		// interceptor turns into a null result.
		assertEquals(null, ((OrderService) proxyFactory.getProxy()).save(order));
	}
}
