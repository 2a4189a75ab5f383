/*
 * Wraps a yes/no flag as a JPA embeddable stored in the non-null push_to_public column, giving an
 * entity a push-to-public switch plus query-condition builders. The flag lives in a YesNo that is
 * created lazily: the do methods create it on first use and set it, isPushToPublic reads it, and
 * the condition methods append ".yesNo" to the attribute path before handing off to YesNo's own
 * condition builders.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class PushToPublic
		implements
			IConditionValueObject,
			Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Renames YesNo's value column so that this embeddable maps it to push_to_public.
	 */
	@AttributeOverride(name = "value", column = @Column(name = "push_to_public", nullable = false))
	private YesNo yesNo;

	public PushToPublic() {
		super();
	}

	public PushToPublic(PushToPublic pushToPublic) {
		super();
		if (pushToPublic != null) {
			this.yesNo = new YesNo(pushToPublic.yesNo);
		}
	}

	/**
	 * 是否是推送至公有项目
	 * @return
	 */
	public boolean isPushToPublic() {
		// A flag that was never set reads as not pushed.
		return yesNo != null && yesNo.isYes();
	}

	/**
	 * 推送至公有项目
	 * @return
	 */
	public PushToPublic doPushToPublic() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doYes();
		return this;
	}

	/**
	 * 不推送至公有项目
	 * @return
	 */
	public PushToPublic doNotPushToPublic() {
		if (yesNo == null) {
			yesNo = new YesNo();
		}
		yesNo.doNo();
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof PushToPublic)) {
			return false;
		}

		PushToPublic pk = (PushToPublic) obj;

		// Two instances are equal only when both flags are null or when YesNo.equals says they
		// match.
		if (yesNo == null && pk.yesNo != null
				|| yesNo != null && (!yesNo.equals(pk.yesNo))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 17;

		if (yesNo != null) {
			hash = hash * prime + yesNo.hashCode();
		}
		return hash;
	}

	@Override
	public Condition2 getCurrentCodition2(String alias, String attribute) {
		// An unset flag adds no filter, so null is returned instead of a condition.
		if (yesNo == null) {
			return null;
		}
		return yesNo.getCurrentCondition2(alias, attribute + ".yesNo");
	}

	public static Condition2 getPushingToPublicCondition2(String alias, String attribute) {
		return YesNo.getYesCondition2(alias, attribute + ".yesNo");
	}

	public static Condition2 getNotPushToPublicCondition2(String alias, String attribute) {
		return YesNo.getNoCondition2(alias, attribute + ".yesNo");
	}
}
