/*
 * Represents an optional validity window of two timestamps stored in valid_date_start and
 * valid_date_end, where a null on either side leaves it open. isValid checks a date in memory, and
 * doValidDateScope fills missing sides with fixed boundary dates. The condition builders express
 * overlap, containment or exclusion tests on the alias-qualified columns through Condition2, whose
 * named parameters begin with a colon.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.core.util.DateUtils;
import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class ValidDateScope implements IConditionValueObject {

	private static final long serialVersionUID = 0L;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "valid_date_start")
	private Date validDateStart;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "valid_date_end")
	private Date validDateEnd;

	public ValidDateScope() {
		super();
	}

	public ValidDateScope(ValidDateScope validDateScope) {
		super();
		this.validDateStart = validDateScope.validDateStart;
		this.validDateEnd = validDateScope.validDateEnd;
	}

	/**
	 * 该日期是否在有效期范围
	 * @param date
	 * @return
	 */
	public boolean isValid(Date date) {
		if (date == null) { // 传入的日期为空直接返回false
			return false;
		}

		// Bounds are exclusive because Date.before and Date.after are strict: with start s and end
		// e, a date equal to s or e returns false, and with both sides null every non-null date
		// returns true.
		if (validDateStart != null && validDateEnd != null) {
			// 开始日期和截至日期都存在
			return validDateStart.before(date) && validDateEnd.after(date);
		} else if (validDateStart == null && validDateEnd != null){
			// 开始日期不存在，截至日期存在
			return validDateEnd.after(date);
		} else if (validDateStart != null && validDateEnd == null) {
			// 开始日期存在，截至日期不存在
			return validDateStart.before(date);
		} else {
			// 开始日期和截至日期都不存在
			return true;
		}
	}

	/**
	 * 现在是否在有效期范围
	 * @return
	 */
	public boolean isValidNow() {
		// Reads the clock on each call.
		return isValid(new Date());
	}

	/**
	 * 缺省日期设置
	 * @return
	 */
	public ValidDateScope doValidDateScopeDefault() {
		// Passes null for both sides, so both get the fallback dates.
		return doValidDateScope(null, null);
	}

	/**
	 * 设置有效日期范围
	 * @param validDateStart 生效日期
	 * @param validDateEnd 失效日期
	 */
	public ValidDateScope doValidDateScope(Date validDateStart, Date validDateEnd) {
		// 有效日期缺省补齐
		if (validDateStart == null) {
			// Fills an open side with a fixed date parsed by DateUtils.formatDate, so after this
			// call both fields are set and isValid takes its two-sided branch.
			validDateStart = DateUtils.formatDate("0001-01-01");
		}

		if (validDateEnd == null) {
			validDateEnd = DateUtils.formatDate("3000-01-01");
		}

		// Overwrites both fields, which is safe because any null argument was already replaced
		// above.
		this.validDateStart = validDateStart;
		this.validDateEnd = validDateEnd;
		return this;
	}

	public void setValidDateStart(Date date) {
		this.validDateStart = date;
	}

	public void setValidDateEnd(Date date) {
		this.validDateEnd = date;
	}

	public Date getValidDateStart() {
		return this.validDateStart;
	}

	public Date getValidDateEnd() {
		return this.validDateEnd;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ValidDateScope)) {
			return false;
		}

		ValidDateScope pk = (ValidDateScope) obj;

		if (validDateStart == null && pk.validDateStart != null
				|| validDateStart != null && (!validDateStart.equals(pk.validDateStart))) {
			return false;
		}
		// Each field is compared on its own, and a null matches only a null.
		if (validDateEnd == null && pk.validDateEnd != null
				|| validDateEnd != null && (!validDateEnd.equals(pk.validDateEnd))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 17;

		if (validDateStart != null) {
			hash = hash * prime + validDateStart.hashCode();
		}
		// Order matters: the start is mixed in first, so swapping the two dates changes the hash.
		if (validDateEnd != null) {
			hash = hash * prime + validDateEnd.hashCode();
		}
		return hash;
	}

	public Condition2 getCurrentValidScopeCondition2(String alias, String attribute) {

		// Starts an empty condition; when both dates are null no branch adds terms and the empty
		// condition is returned.
		Condition2 condition2 = Condition2.get(null);

		// Matches stored windows that overlap this one: this start falls between the stored start
		// and end, or (as bracketed or-alternatives) this end does, or the stored start is before
		// this start and the stored end is after this end. With one side open, only the tests for
		// the known side are kept.
		if (validDateStart != null && validDateEnd != null) {
			// 开始日期和截至日期都存在
			condition2.between(":validDateStart", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateStart)
					.leftBracket()
					.or()
					.between(":validDateEnd", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateEnd)
					.or()
					.lt(":validDateStart", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), validDateStart)
					.gt(":validDateEnd", IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateEnd)
					.rightBracket();
		} else if (validDateStart == null && validDateEnd != null){
			// 开始日期不存在，截至日期存在
			condition2.between(":validDateEnd", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateEnd)
					.leftBracket()
					.or()
					.gt(":validDateEnd", IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateEnd)
					.rightBracket();
		} else if (validDateStart != null && validDateEnd == null) {
			// 开始日期存在，截至日期不存在
			condition2.between(":validDateStart", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), validDateStart)
					.leftBracket()
					.or()
					.lt(":validDateStart", IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), validDateStart)
					.rightBracket();
		}

		return condition2;
	}

	/**
	 * 当前时间小于有效日期期限
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getNowLTValidDateScopeEnd(String alias, String attribute) {

		// The current instant is captured once, when the condition is built, not when the query
		// runs.
		return Condition2.get(null)
				.lt(":dateNow", IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), new Date());
	}

	/**
	 * 指定日期小于有效日期期限
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getDateLTValidDateScopeEnd(String alias, String attribute, Date date) {

		// Binds the caller's date under the same :dateNow parameter name.
		return Condition2.get(null)
				.lt(":dateNow", IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), date);
	}

	/**
	 * 当前时间在有效日期范围内
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getNowValidCondition2(String alias, String attribute) {

		// Captures the clock at build time, as in getNowLTValidDateScopeEnd.
		return getDateValidCondition2(alias, attribute, new Date());
	}

	/**
	 * 指定日期间在有效日期范围内
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getDateValidCondition2(String alias, String attribute, Date date) {

		// Tests the date, bound as :dateNow, between the stored start and end columns;
		// getDateInValidCondition2 is its opposite.
		return Condition2.get(null)
				.between(":dateNow",
						IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"),
						IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"),
						date);
	}

	/**
	 * 当前日期在有效日期范围外
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getNowInValidCondition2(String alias, String attribute) {

		return getDateInValidCondition2(alias, attribute, new Date());
	}

	/**
	 * 指定日期在有效日期范围外
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public static Condition2 getDateInValidCondition2(String alias, String attribute, Date date) {

		// Matches a stored start after the date or, as a bracketed alternative, a stored end
		// before it; unlike the other builders, this one passes no parameter name to gt and lt.
		return Condition2.get(null)
				.gt(IConditionValueObject.getFullAttribute(alias, attribute, "validDateStart"), date)
				.leftBracket()
				.or()
				.lt(IConditionValueObject.getFullAttribute(alias, attribute, "validDateEnd"), date)
				.rightBracket();
	}
}
