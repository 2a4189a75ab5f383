/*
 * Exercises the repository's get, load, HQL and IN lookups, and its paging under several
 * QueryParam modes with and without a total. It also drives the factory's create, update, merge,
 * lock, flush and delete, each inside transactions from I3DataTestBase. page builds a two-row
 * QueryParam, and find runs one fixed HQL with it so each mode can be compared as one "ids total
 * hasNextPage" string.
 */
package cn.com.telmezo.commons.hibernate.domain.impl;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.query.param.QueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class BaseDomainImplTest extends I3DataTestBase {
	static final String ORDER = Order.class.getName();

	/**
	 * The defaults are applied first: start offset, limit 2 and a total requested. mode runs last,
	 * so it can override any of them, such as turning the total off.
	 */
	static QueryParam page(int start, Consumer<QueryParam> mode) {
		QueryParam q = new QueryParam();
		q.getPage().start = start;
		q.getPage().limit = 2;
		q.setNeedTotal();
		mode.accept(q);
		return q;
	}

	/** Pages through "id <> o1" (o2, o3), returning "ids total hasNextPage". */
	String find(QueryParam q) {
		List<?> ls = repository.findByHQL("select e.id from " + ORDER + " e where e.id <> :x order by e.id", q, ParamPair.put("x", "o1"));
		return ls + " " + q.getTotal() + " " + q.isHasNextPage();
	}

	@Test
	public void repositoryGetsFindsAndCounts() {
		assertEquals("a", repository.get(Order.class, "o1").getName());
		assertEquals("a", inTx(() -> repository.getWithLock(Order.class, "o1").getName()));
		assertEquals("a", inTx(() -> repository.load(Order.class, "o1").getName()));
		assertEquals("o3", repository.getByHQL(Order.class, "e.name = :n", ParamPair.put("n", "c")).getId());
		assertEquals(3, repository.findByHQL(Order.class, "", null, null).size());

		// Every mode must give the same page. The modes are the default, scrolling without select
		// replacement, an explicit HQL count, and a native SQL count that uses the table and
		// column names.
		assertEquals("[o2, o3] 2 false", find(page(0, q -> {
		})));
		assertEquals("[o2, o3] 2 false", find(page(0, q -> {
			q.setReplaceSelect(false);
			q.setScroll(true);
		})));
		assertEquals("[o2, o3] 2 false", find(page(0, q -> q.setTotalQL("select count(*) from " + ORDER + " e where e.id <> :x"))));
		assertEquals("[o2, o3] 2 false", find(page(0, q -> {
			q.setSql(true);
			q.setTotalQL("select count(*) from i3_order where id_ <> :x");
		})));

		assertEquals(2, repository.findByIn(Order.class, null, Arrays.asList("o1", "o3")).size());
		assertEquals("[o1, o3]", repository.getByIn(Order.class, null, Arrays.asList("o1", "o3")).keySet().toString());
	}

	@Test
	public void pagesWithoutTotalEstimateItAndBadCountsFail() {
		// With no total requested and limit 1, one row (o2) comes back. The total reads 2 and a
		// next page is reported.
		QueryParam q = page(0, QueryParam::setNotNeedTotal);
		q.getPage().limit = 1;
		assertEquals("[o2] 2 true", find(q));
		// From start 1 with limit 2 only o3 remains. 1 + 1 row gives a total of 2 with no further
		// page.
		assertEquals("[o3] 2 false", find(page(1, QueryParam::setNotNeedTotal)));
		// The keyword is written "From" while a total is requested, and the test expects
		// SystemException.
		assertThrows(SystemException.class, () -> repository.findByHQL("select e From " + ORDER + " e", page(0, q2 -> {
		}), null));
	}

	@Test
	public void factoryWritesLocksAndFlushes() {
		// Created in tenant t3 and deleted again at the end, so the final listing sees only o1 to
		// o3.
		inTx(() -> factory.create(new Order("o4", "t3", "d", 1)));
		// Returned out of its transaction, so it is detached when changed, and update must
		// reattach it.
		Order detached = inTx(() -> factory.get(Order.class, "o4"));
		detached.setName("e");
		inTx(() -> {
			factory.update(detached);
			factory.createOrUpdate(new Order("o5", "t3", "g", 1));
			return null;
		});
		assertEquals("e", inTx(() -> factory.load(Order.class, "o4").getName()));
		inTx(() -> {
			Order managed = factory.merge(new Order("o5", "t3", "h", 1));
			// merge returns the instance the session manages, and get in the same session gives
			// that same object back.
			assertSame(managed, factory.get(Order.class, "o5"));
			assertSame(managed, factory.lock(managed));
			return factory.getWithLock(Order.class, "o4");
		});
		assertEquals("h", inTx(() -> factory.get(Order.class, "o5").getName()));

		// tx.execute is used directly to reach the status. flush sends the insert so native SQL in
		// the same session sees o6, and the rollback then removes it.
		tx.execute(status -> {
			factory.create(new Order("o6", "t3", "i", 1));
			factory.flush();
			assertEquals(1, factory.getSession().createSQLQuery("select id_ from i3_order where id_ = 'o6'").list().size());
			status.setRollbackOnly();
			return null;
		});
		inTx(() -> {
			factory.delete(Order.class, "o5");
			factory.delete(factory.get(Order.class, "o4"));
			return null;
		});
		assertEquals("[o1, o2, o3]", repository.findByHQL("select e.id from " + ORDER + " e order by e.id", null, null).toString());
	}
}
