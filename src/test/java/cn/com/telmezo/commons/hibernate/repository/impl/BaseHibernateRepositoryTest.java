/*
 * Drives OrderRepository through create, update, merge, paged finders with totals, logical
 * deletion and physical deletion, with each write in its own transaction. A second test checks
 * that a read outside any transaction sees what a committed transaction changed.
 */
package cn.com.telmezo.commons.hibernate.repository.impl;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.hibernate.I3DataTestBase;
import cn.com.telmezo.commons.query.param.QueryParam;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseHibernateRepositoryTest extends I3DataTestBase {
	@Autowired
	OrderRepository orders;

	@Test
	public void writesReadsPagesAndDeletesLogically() {
		inTx(() -> orders.create(new Order("o4", "t3", "d", 1)));
		inTx(() -> {
			Order o = orders.get(Order.class, "o4");
			o.setName("e");
			orders.update(o);
			return null;
		});
		assertEquals("e", orders.getByName("e").getName());
		inTx(() -> orders.merge(new Order("o4", "t3", "f", 1)));
		assertEquals("f", inTx(() -> orders.load(Order.class, "o4").getName()));

		// Start 1 with limit 1 asks for the second row only, together with a total.
		QueryParam q = new QueryParam();
		q.getPage().start = 1;
		q.getPage().limit = 1;
		q.setNeedTotal();
		// Tenant t1 holds o1 and o2, so the second row is "b" and the total is 2.
		assertEquals("b", orders.findByTenant("t1", q).get(0).getName());
		assertEquals(Integer.valueOf(2), q.getTotal());
		q.setNeedTotal();
		assertEquals("[b]", orders.findNames(q).toString());
		// The total of 4 counts o4 alongside o1 to o3.
		assertEquals(Integer.valueOf(4), q.getTotal());

		inTx(() -> {
			orders.deleteLogic(Order.class, "o4");
			orders.deleteLogic(orders.get(Order.class, "o1"));
			// An id with no row is passed as well, and the transaction is expected to finish
			// without an exception.
			orders.deleteLogic(Order.class, "none");
			return null;
		});
		assertTrue(inTx(() -> orders.get(Order.class, "o4").isDeleted() && orders.get(Order.class, "o1").isDeleted()));

		inTx(() -> {
			orders.delete(Order.class, "o4");
			orders.delete(orders.get(Order.class, "o3"));
			return null;
		});
		assertNull(inTx(() -> orders.get(Order.class, "o4")));
		assertNull(inTx(() -> orders.get(Order.class, "o3")));
	}

	@Test
	public void readsOutsideATransactionSeeWhatATransactionChanged() {
		assertEquals("a", orders.get(Order.class, "o1").getName());
		inTx(() -> {
			// A new instance with id o1 is updated, not one loaded first. The read after the
			// commit must show "a2".
			orders.update(new Order("o1", "t1", "a2", 5));
			return null;
		});
		assertEquals("a2", orders.get(Order.class, "o1").getName());
	}
}
