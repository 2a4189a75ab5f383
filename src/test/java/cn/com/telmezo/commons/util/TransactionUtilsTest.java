/*
 * Checks how the two TransactionUtils helpers end their work. A PromptException makes the call
 * return null, and what was written before it stays committed. Any other exception comes out
 * wrapped in SystemException, and the writes are rolled back.
 */
package cn.com.telmezo.commons.util;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;

import org.junit.Test;

public class TransactionUtilsTest extends I3DataTestBase {
	/**
	 * Reads in a transaction of its own through inTx, so the assertions see only what the helper
	 * committed.
	 */
	Order stored(String id) {
		return inTx(() -> factory.get(Order.class, id));
	}

	@Test
	public void promptExceptionCommitsAndOtherFailuresRollBack() {
		assertNull(TransactionUtils.executeInNewTransaction(() -> {
			factory.create(new Order("o7", "t3", "p", 1));
			throw new PromptException("提示");
		}));
		assertNotNull(stored("o7"));
		SystemException e = assertThrows(SystemException.class, () -> TransactionUtils.executeInNewTransaction(() -> {
			factory.create(new Order("o8", "t3", "r", 1));
			throw new IllegalStateException("失败");
		}));
		assertTrue(e.getCause() instanceof IllegalStateException);
		assertNull(stored("o8"));

		// Expects the order "o1" named "a" to exist in the base class's test data.
		assertEquals("a", TransactionUtils.executeInReadOnlyTransaction(() -> factory.get(Order.class, "o1").getName()));
		assertNull(TransactionUtils.executeInReadOnlyTransaction(() -> {
			throw new PromptException("提示");
		}));
		assertThrows(SystemException.class, () -> TransactionUtils.executeInReadOnlyTransaction(() -> {
			throw new IllegalStateException("失败");
		}));
	}
}
