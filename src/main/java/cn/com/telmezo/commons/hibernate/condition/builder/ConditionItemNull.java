/*
 * Renders property is null, or is not null when not is set; the operand must be a plain
 * expression, and since no value is bound the item is never ignored.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

/**
 * is null
 */
public class ConditionItemNull extends ConditionItem {
	private static final long serialVersionUID = 1L;

	String loperand;

	ConditionItemNull(String loperand) {
		loperand = StringUtils.trim(loperand);
		if (isParam(loperand)) {
			throw new SystemException("左操作数不能是参数");
		}

		this.loperand = loperand;
	}

	@Override
	public void toStringBuilderInternal() {
		itemContent.append(" ");
		itemContent.append(this.loperand);
		if (not == true) { // is not null
			itemContent.append(" is not null ");
		} else { // is null
			itemContent.append(" is null ");
		}
	}

	@Override
	public boolean canIgnore() {
		return false;
	}
}
