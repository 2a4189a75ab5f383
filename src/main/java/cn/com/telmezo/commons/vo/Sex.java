/*
 * Stores a person's sex as a JPA embeddable integer in column sex_, with 1 for male and 2 for
 * female, plus a shared static map from those codes to display names. The do methods set the code
 * and return this for chaining, and the is methods compare against the constants. The condition
 * builders turn either the current code or a fixed code into an equality test on the
 * alias-qualified attribute.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class Sex implements IConditionValueObject {

	private static final long serialVersionUID = 0L;
	private final static Integer FLAG_MALE   = Integer.valueOf(1);
	private final static Integer FLAG_FEMALE = Integer.valueOf(2);

	private static Map<Integer, String> sexMap;

	static {
		sexMap = new HashMap<>();
		sexMap.put(FLAG_MALE, "男");
		sexMap.put(FLAG_FEMALE, "女");
	}

	@Column(name = "sex_", nullable = false)
	private Integer value;

	public Sex() {
		super();
	}

	public Sex(Sex sex) {
		super();
		// Copies only the code, and the argument must not be null.
		this.value = sex.value;
	}

	/**
	 * 是否是男性
	 * @return
	 */
	public boolean isMale() {
		return FLAG_MALE.equals(value);
	}

	/**
	 * 设置为男性
	 * @return
	 */
	public Sex doMale() {
		value = FLAG_MALE;
		return this;
	}

	/**
	 * 设置为女性
	 * @return
	 */
	public Sex doFeMale() {
		value = FLAG_FEMALE;
		return this;
	}

	/**
	 * 是否是女性
	 * @return
	 */
	public boolean isFemale() {
		return FLAG_FEMALE.equals(value);
	}

	/**
	 * 获得性别名称
	 * @return
	 */
	public String getSexName() {
		// Returns null when no code is set or when the code is not in the map.
		return sexMap.get(value);
	}

	/**
	 * 获得性别值
	 * @return
	 */
	public Integer getSexValue() {
		return value;
	}

	/**
	 * 获得性别Map
	 * @return
	 */
	public static Map<Integer, String> getSexMap() {
		// Hands out the same map instance that getSexName reads, so any change to it affects every
		// name lookup.
		return sexMap;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Sex)) {
			return false;
		}

		Sex pk = (Sex) obj;

		if (value == null && pk.value != null
				|| value != null && (!value.equals(pk.value))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 17;

		if (value != null) {
			// Integer's hash is its own value, so a male code gives 17 * 31 + 1 = 528, while an
			// unset code keeps 17.
			hash = hash * prime + value.hashCode();
		}
		return hash;
	}

	@Override
	public Condition2 getCurrentCodition2(String alias, String attribute) {
		// An unset code yields null, so the caller adds no filter.
		if (value == null) {
			return null;
		}
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), value);
	}

	public static Condition2 getMaleCondition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_MALE);
	}

	public static Condition2 getFemaleCondition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_FEMALE);
	}

}
