/*
 * Wraps a lambda Reader in a Spring AOP proxy with HibernateSessionInterceptor. The proxy checks
 * that a read outside a transaction leaves its session closed, whether the call returns or throws.
 * A second test checks that a session opened outside a transaction is kept in
 * HibernateSessionHolder and differs from the transactional current session.
 */
package cn.com.telmezo.commons.interceptor;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.hibernate.HibernateSessionHolder;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;

import org.hibernate.Session;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class HibernateSessionInterceptorTest extends I3DataTestBase {
	public interface Reader {
		String name(String id, boolean fail);
	}

	@Test
	public void closesTheSessionOfAReadOutsideATransaction() {
		Reader target = (id, fail) -> {
			String name = repository.get(Order.class, id).getName();
			if (fail) {
				throw new IllegalStateException(name);
			}
			return name;
		};
		ProxyFactory pf = new ProxyFactory(target);
		pf.addAdvice(new HibernateSessionInterceptor());
		Reader reader = (Reader) pf.getProxy();

		assertEquals("a", reader.name("o1", false));
		// The holder still returns the call's session afterwards, but the interceptor has closed
		// it.
		Session first = HibernateSessionHolder.getCurrentSession();
		assertFalse(first.isOpen());
		assertThrows(IllegalStateException.class, () -> reader.name("o3", true));
		// The failing call got a session of its own and closed it too, despite the exception.
		assertNotSame(first, HibernateSessionHolder.getCurrentSession());
		assertFalse(HibernateSessionHolder.getCurrentSession().isOpen());
	}

	@Test
	public void sessionsOutsideATransactionAreKeptInTheHolder() {
		Session held = repository.getSession();
		assertSame(held, repository.getSession());
		assertSame(held, HibernateSessionHolder.getCurrentSession());
		// Inside the transaction, getSession yields the SessionFactory's current session, not the
		// held one.
		tx.execute(status -> {
			assertSame(sf.getCurrentSession(), repository.getSession());
			assertNotSame(held, repository.getSession());
			return null;
		});
		// Once the held session is closed, getSession must hand out an open one.
		held.close();
		assertTrue(repository.getSession().isOpen());
	}
}
