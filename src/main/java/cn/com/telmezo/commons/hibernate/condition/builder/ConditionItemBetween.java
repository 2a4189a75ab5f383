/*
 * Renders a between test in which one or two of the three operands may be :parameters, binding
 * values from a varargs array in operand order. Keys and flags are settled in the constructor,
 * which also binds the values at once unless some parameter value is null or empty; in that case
 * nothing is bound and the item renders as 1 = 1 or 1 = 0.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

/**
 * property between :aaa and :bbb
 */
public class ConditionItemBetween extends ConditionItem {
	private static final long serialVersionUID = 1L;

	boolean isParamLeft;

	String loperand;

	boolean isParamRight1;

	String roperand1;

	boolean isParamRight2;

	String roperand2;

	Object[] paramValue;

	public ConditionItemBetween(String loperand, String roperand1,
			String roperand2, Object... params) {
		// Kept whole; only entries for parameter operands are read.
		this.paramValue = params;

		loperand = StringUtils.trim(loperand);
		roperand1 = StringUtils.trim(roperand1);
		roperand2 = StringUtils.trim(roperand2);
		isParamLeft = isParam(loperand);
		isParamRight1 = isParam(roperand1);
		isParamRight2 = isParam(roperand2);
		if (isParamLeft && isParamRight1 && isParamRight2) {
			throw new SystemException("左操作数、右操作数1、右操作数2不能都为参数");
		}

		if (isParamLeft) {
			loperand = getParamKey(loperand);
		}
		this.loperand = loperand;
		if (isParamRight1) {
			roperand1 = getParamKey(roperand1);
		}
		this.roperand1 = roperand1;
		if (isParamRight2) {
			roperand2 = getParamKey(roperand2);
		}
		this.roperand2 = roperand2;

		addParam();
	}

	protected void addParam() {
		if (canIgnore()) {
			return;
		}

		// paramIndex advances only past parameter operands, so between(":v", "a.lo", ":hi", 5, 9)
		// binds 5 to v and 9 to hi; fewer values than parameter operands throws
		// ArrayIndexOutOfBoundsException, already in canIgnore.
		int paramIndex = 0;
		if (isParamLeft) {
			paramPair.add(this.loperand, paramValue[paramIndex]);
			paramIndex++;
		}
		if (isParamRight1) {
			paramPair.add(this.roperand1, paramValue[paramIndex]);
			paramIndex++;
		}
		if (isParamRight2) {
			paramPair.add(this.roperand2, paramValue[paramIndex]);
		}
	}

	@Override
	public void toStringBuilderInternal() {
		if (canIgnore()) {
			itemContent.append(getItemContentWhenIgnored());
			return;
		}

		// not goes before the left operand, e.g. " not u.age between :min_<id> and :max_<id>".
		if (not == true) {
			itemContent.append(" not ");
		} else {
			itemContent.append(" ");
		}
		if (isParamLeft) {
			itemContent.append(":");
		}
		itemContent.append(this.loperand);
		itemContent.append(" between ");
		if (isParamRight1) {
			itemContent.append(":");
		}
		itemContent.append(this.roperand1);
		itemContent.append(" and ");
		if (isParamRight2) {
			itemContent.append(":");
		}
		itemContent.append(this.roperand2);
	}

	@Override
	public boolean canIgnore() {
		// Ignorable as soon as any value for a parameter operand is invalid, walking the array the
		// same way as addParam.
		int paramIndex = 0;
		if (isParamLeft) {
			if (!isValidValue(paramValue[paramIndex])) {
				return true;
			}
			paramIndex++;
		}
		if (isParamRight1) {
			if (!isValidValue(paramValue[paramIndex])) {
				return true;
			}
			paramIndex++;
		}
		if (isParamRight2) {
			if (!isValidValue(paramValue[paramIndex])) {
				return true;
			}
		}

		return false;
	}
}
