/*
 * Embeddable flag recording whether a contact is the main contact, held as a nested YesNo mapped
 * to the non-null main_linkman column. Do methods create the YesNo on first use and set it, and
 * condition helpers reach the flag through the attribute path plus ".yesNo".
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 是否为主联系人
 *
 */
@Embeddable
public class MainLinkman implements IConditionValueObject {
	private static final long serialVersionUID = 0L;

	public MainLinkman() {
	}

	public MainLinkman(MainLinkman mainLinkman) {
		// The copy gets a new YesNo built from the source's rather than sharing it; a null
		// argument throws NullPointerException.
		this.yesNo = new YesNo(mainLinkman.yesNo);
	}

	@AttributeOverride(name = "value", column = @Column(name = "main_linkman", nullable = false))
	private YesNo yesNo;

	/**
	 * False until a do method or persistence has set yesNo.
	 */
	public boolean isMainLinkman() {
		return yesNo != null && yesNo.isYes();
	}

	public MainLinkman doMainLinkman() {
		// Creates the YesNo lazily so a freshly built instance can be set without the caller
		// checking for null.
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doYes();
		return this;
	}

	public MainLinkman doNotMainLinkman() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doNo();
		return this;
	}

	public Condition2 getCurrentCondition2(String alias, String attribute) {
		// Appends ".yesNo" because the stored code lives inside the nested YesNo; an unset flag
		// yields null instead of a condition.
		if (yesNo == null) {
			return null;
		}
		return yesNo.getCurrentCondition2(alias, attribute + ".yesNo");
	}

	/**
	 * 获取非主要联系人条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getNonMainLinkmanCondition2(String alias, String attribute) {
		return YesNo.getNoCondition2(alias, attribute + ".yesNo");
	}

	/**
	 * 获取主要联系人条件
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getMainLinkmanCondition2(String alias, String attribute) {
		return YesNo.getYesCondition2(alias, attribute + ".yesNo");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof MainLinkman == false) {
			return false;
		}

		MainLinkman pk = (MainLinkman) obj;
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

}
