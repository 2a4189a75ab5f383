/*
 * Exercises the value objects. do* methods set a code and report through isChanged whether it
 * moved, and is* methods test the current code. The getCurrent* methods render the current value
 * as a Condition2 or as an HQL fragment. Unset objects produce no condition and compare equal to
 * one another. StatusUtils wraps the status transitions, returning whether anything changed and
 * refusing to unarchive a status that is not archived.
 */
package cn.com.telmezo.commons.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;
import cn.com.telmezo.commons.vo.util.StatusUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ValueObjectsTest {

	/**
	 * Renders the condition and trims its surrounding spaces, so prefixes can be compared.
	 */
	private static String text(Condition2 condition) {
		return condition.toStringBuilder().toString().trim();
	}

	/**
	 * Renders the condition first, then asserts it bound exactly one named parameter and returns
	 * that parameter's value.
	 */
	private static Object onlyParam(Condition2 condition) {
		condition.toStringBuilder();
		assertEquals(1, condition.getParamPair().size());
		return condition.getParamPair().get(condition.getParamPair().keySet().iterator().next());
	}

	@Test
	public void codesAreSetAndReadAndBecomeConditions() {
		Status status = new Status();
		assertTrue(status.doEnable().isChanged());
		assertTrue(status.isEnable());
		// A second doEnable finds the status already enabled and reports no change.
		assertFalse(status.doEnable().isChanged());
		Condition2 current = status.getCurrentCodition2("t", "status");
		// The enabled status binds the code 2. The string form inlines the same 2 after the alias
		// and property, as "t.status.value".
		assertEquals(2, onlyParam(current));
		assertEquals(" and t.status.value = 2", status.getCurrentCoditionString("t", "status"));

		// The archive condition binds the code 4.
		assertEquals(4, onlyParam(Status.getArchiveCodition2("t", "status")));
		// With a null alias, the path starts at the property itself, followed by a named
		// parameter.
		assertTrue(text(Sex.getFemaleCondition2(null, "sex")).startsWith("sex.value = :"));
		assertTrue(new YesNo().doYes().isYes());

		ValidDateScope scope = new ValidDateScope().doValidDateScopeDefault();
		assertTrue(scope.isValid(new Date()));
	}

	@Test
	public void valueObjectsWithoutConditionGiveNone() {
		// A new Status has no value, so there is no condition: null as a Condition2 and "" as a
		// string.
		assertNull(new Status().getCurrentCodition2("t", "status"));
		assertEquals("", new Status().getCurrentCoditionString("t", "status"));
		assertNull(new ValidDateScope().getCurrentCondition2("t", "scope"));
	}

	@Test
	public void unsetValueObjectsHashAlikeAndReadAsNotSet() {
		// Each fresh unset object must find its unset twin in the set, so equals and hashCode have
		// to agree for unset values.
		Set<Object> set = new HashSet<Object>(Arrays.asList(new YesNo(), new Status(), new PushToPublic()));
		assertTrue(set.contains(new YesNo()));
		assertTrue(set.contains(new Status()));
		assertTrue(set.contains(new PushToPublic()));
		assertFalse(new PushToPublic().isPushToPublic());
		assertFalse(new MarriageStatus().isUnmarried());
	}

	@Test
	public void statusUtilsReportChangesAndRefuseUnarchivingWhatIsNotArchived() {
		Status status = new Status();
		assertTrue(StatusUtils.doEnable(status));
		// The second call returns false because the status is already enabled.
		assertFalse(StatusUtils.doEnable(status));
		try {
			StatusUtils.doUnArchiveToEnable(status);
			fail();
		} catch (BusinessException e) {
			// Unarchiving a status that is not archived fails with the business code "B".
			assertEquals("B", e.getCode());
		}
		// Archiving and then unarchiving both count as changes, and the status ends up enabled
		// again.
		assertTrue(StatusUtils.doArchive(status));
		assertTrue(StatusUtils.doUnArchiveToEnable(status));
		assertTrue(status.isEnable());
	}
}
