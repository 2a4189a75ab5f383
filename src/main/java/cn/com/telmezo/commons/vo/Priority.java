/*
 * Embeddable priority stored as an integer in the non-null priority_ column; the do methods set it
 * to 500, 1000 or 1500. A larger number means a higher priority, so lt and gt compare by that
 * number. The condition builders emit numeric comparisons on a caller-named property.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 优先级
 *
 */
@Embeddable
public class Priority implements IConditionValueObject {
	private static final long serialVersionUID = 0L;

	public Priority() {
	}

	/**
	 * Copies the number from another instance; a null argument throws NullPointerException.
	 */
	public Priority(Priority priority) {
		this.value = priority.value;
	}

	/**
	 * 高
	 */
	private static final Integer HIGHT = 1500;
	/**
	 * 正常
	 */
	private static final Integer NORMAL = 1000;
	/**
	 * 低
	 */
	private static final Integer LOW = 500;

	@Column(name = "priority_", nullable = false)
	private Integer value;

	/**
	 * Each do method replaces the number and returns this for chaining;
	 * a.doHighPriority().gt(b.doNormalPriority()) compares 1500 > 1000 and returns true.
	 */
	public Priority doHighPriority() {
		this.value = HIGHT;
		return this;
	}

	public Priority doNormalPriority() {
		this.value = NORMAL;
		return this;
	}

	public Priority doLowPriority() {
		this.value = LOW;
		return this;
	}

	public boolean lt(Priority other) {
		// The comparisons unbox both values, so an unset priority on either side throws
		// NullPointerException.
		return this.value < other.value;
	}

	public boolean le(Priority other) {
		return this.value <= other.value;
	}

	public boolean eq(Priority other) {
		// Compares intValue() results, because == on the Integer objects would test identity
		// rather than the numbers.
		return this.value.intValue() == other.value.intValue();
	}

	public boolean ge(Priority other) {
		return this.value >= other.value;
	}

	public boolean gt(Priority other) {
		return this.value > other.value;
	}

	/**
	 * This is an instance method, yet it reads only the argument's number, never this instance's;
	 * the same holds for the other four builders.
	 */
	public Condition2 getPriorityLTCondition2(String propertyAlias, String propertyName,
			Priority priority) {
		return Condition2.get(null).lt(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), priority.value);
	}

	public Condition2 getPriorityLECondition2(String propertyAlias, String propertyName,
			Priority priority) {
		return Condition2.get(null).le(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), priority.value);
	}

	public Condition2 getPriorityEQCondition2(String propertyAlias, String propertyName,
			Priority priority) {
		return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), priority.value);
	}

	public Condition2 getPriorityGECondition2(String propertyAlias, String propertyName,
			Priority priority) {
		return Condition2.get(null).ge(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), priority.value);
	}

	public Condition2 getPriorityGTCondition2(String propertyAlias, String propertyName,
			Priority priority) {
		return Condition2.get(null).gt(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), priority.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Priority == false) {
			return false;
		}

		Priority pk = (Priority) obj;
		if (this.value == null && pk.value != null) {
			return false;
		}
		if (this.value != null && this.value.equals(pk.value) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Hash is 17 when unset, otherwise 17 * 31 + value; for NORMAL (1000) that is 527 + 1000 =
	 * 1527.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 17;
		if (this.value != null) {
			hash = hash * prime + this.value.hashCode();
		}
		return hash;
	}
}
