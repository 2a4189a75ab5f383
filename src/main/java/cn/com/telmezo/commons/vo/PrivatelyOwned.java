/*
 * Embeddable private-or-public flag held as a nested YesNo mapped to the non-null privately_owned
 * column. doPrivatelyOwned and doPublicOwned create the YesNo on first use and set it. Queries go
 * through YesNo with the attribute path extended by ".yesNo", either as a Condition2 or as a
 * condition string.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 是否私有
 *
 */
@Embeddable
public class PrivatelyOwned implements IConditionValueObject {
	private static final long serialVersionUID = 0L;

	public PrivatelyOwned() {
	}

	public PrivatelyOwned(PrivatelyOwned privatelyOwned) {
		// The copy builds its own YesNo from the source's; a null argument throws
		// NullPointerException.
		this.yesNo = new YesNo(privatelyOwned.yesNo);
	}

	/**
	 * 是否私有切换
	 */
	@AttributeOverride(name = "value", column = @Column(name = "privately_owned", nullable = false))
	private YesNo yesNo;

	/**
	 * Returns the held YesNo itself, null until set, so changes made through it change this flag.
	 */
	public YesNo getYesNo() {
		return yesNo;
	}

	/**
	 * Package-private, so only this package can replace the YesNo directly.
	 */
	void setYesNo(YesNo yesNo) {
		this.yesNo = yesNo;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof PrivatelyOwned == false) {
			return false;
		}

		PrivatelyOwned pk = (PrivatelyOwned) obj;
		if (this.yesNo == null && pk.yesNo != null) {
			return false;
		}
		if (this.yesNo != null && this.yesNo.equals(pk.yesNo) == false) {
			return false;
		}
		return true;
	}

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
	 * 设置为私有
	 * 
	 * @return 结果
	 */
	public PrivatelyOwned doPrivatelyOwned() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doYes();
		return this;
	}

	/**
	 * 设置为非私有
	 * 
	 * @return 结果
	 */
	public PrivatelyOwned doPublicOwned() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doNo();
		return this;
	}

	/**
	 * 是否为私有的
	 * 
	 * @return 结果
	 */
	public boolean isPrivatelyOwned() {
		return yesNo != null && yesNo.isYes();
	}

	/**
	 * 是否为全局，非私有
	 * 
	 * @return 结果
	 */
	public boolean isPublicOwned() {
		// isPrivatelyOwned and isPublicOwned are both false while unset, so neither is the
		// negation of the other.
		return yesNo != null && yesNo.isNo();
	}

	/**
	 * 获取condition条件，如果column为null，则返回空字符串
	 * 
	 * @param alias     所在表
	 * @param attribute 字段
	 * @return condition条件
	 */
	public String getCurrentCoditionString(String alias, String attribute) {
		// The string form marks an unset flag differently from getCurrentCondition2, which returns
		// null; once set, both forms delegate to the YesNo.
		if (yesNo == null) {
			return "";
		}
		return yesNo.getCurrentCoditionString(alias, attribute + ".yesNo");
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
	 * 获取私有的状态条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getPrivatelyOwnedCondition2(String alias, String attribute) {
		// The static builders match a fixed yes or no regardless of any instance.
		return YesNo.getYesCondition2(alias, attribute + ".yesNo");
	}

	/**
	 * 获取非私有的状态条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getPublicOwnedCondition2(String alias, String attribute) {
		return YesNo.getNoCondition2(alias, attribute + ".yesNo");
	}
}
