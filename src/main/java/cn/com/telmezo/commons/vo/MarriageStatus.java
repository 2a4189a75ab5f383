/*
 * Embeddable marriage flag built like the other YesNo wrappers: a nested YesNo mapped to the
 * non-null marriage_status column. doMarried and doUnmarried create the YesNo on first use and set
 * it, and queries use conditions on the attribute path plus ".yesNo".
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 婚姻状态
 *
 */
@Embeddable
public class MarriageStatus implements IConditionValueObject {
	private static final long serialVersionUID = 0L;

	public MarriageStatus() {
	}

	public MarriageStatus(MarriageStatus marriageStatus) {
		// The copy gets its own YesNo built from the source's; a null argument throws
		// NullPointerException.
		this.yesNo = new YesNo(marriageStatus.yesNo);
	}

	/**
	 * 是否已婚切换
	 */
	@AttributeOverride(name = "value", column = @Column(name = "marriage_status", nullable = false))
	private YesNo yesNo;

	/**
	 * Returns the held YesNo itself, so changes made through it change this flag; it is null until
	 * set.
	 */
	public YesNo getYesNo() {
		return yesNo;
	}

	/**
	 * Package-private, so only code in this package can swap the YesNo directly.
	 */
	void setYesNo(YesNo yesNo) {
		this.yesNo = yesNo;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof MarriageStatus == false) {
			return false;
		}

		MarriageStatus pk = (MarriageStatus) obj;
		if (this.yesNo == null && pk.yesNo != null) {
			return false;
		}
		if (this.yesNo != null && this.yesNo.equals(pk.yesNo) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Hash is 17 when unset, otherwise 17 * 31 plus the YesNo's hash.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 17;
		if (this.yesNo != null) {
			hash = hash * prime + this.yesNo.hashCode();
		}
		return hash;
	}

	/**
	 * 设置婚姻状态为已婚
	 * 
	 * @return 结果
	 */
	public MarriageStatus doMarried() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doYes();
		return this;
	}

	/**
	 * 设置婚姻状态为未婚
	 * 
	 * @return 结果
	 */
	public MarriageStatus doUnmarried() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doNo();
		return this;
	}

	/**
	 * 是否已婚
	 * 
	 * @return 结果
	 */
	public boolean isMarried() {
		return yesNo != null && yesNo.isYes();
	}

	/**
	 * 是否未婚
	 * 
	 * @return 结果
	 */
	public boolean isUnmarried() {
		// isMarried and isUnmarried both return false while yesNo is null, so neither one is the
		// negation of the other.
		return yesNo != null && yesNo.isNo();
	}

	/**
	 * 获取condition2条件，如果column为null，则返回null
	 * 
	 * @param alias     所在表
	 * @param attribute 字段
	 * @return condition2条件
	 */
	public Condition2 getCurrentCondition2(String alias, String attribute) {
		if (yesNo == null) {
			return null;
		}
		return yesNo.getCurrentCondition2(alias, attribute + ".yesNo");
	}

	/**
	 * 获取已婚的状态条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getMarriedCondition2(String alias, String attribute) {
		// The static helpers ignore instance state and match a fixed value, unlike
		// getCurrentCondition2, which follows the stored flag.
		return YesNo.getYesCondition2(alias, attribute + ".yesNo");
	}

	/**
	 * 获取未婚的状态条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getUnmarriedCondition2(String alias, String attribute) {
		return YesNo.getNoCondition2(alias, attribute + ".yesNo");
	}
}
