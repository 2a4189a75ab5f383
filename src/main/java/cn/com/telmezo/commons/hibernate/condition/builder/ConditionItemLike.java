/*
 * Like item that wraps the bound value in optional signs set by leftLike and rightLike after
 * construction; the value is read only when the item renders, so signs set late still apply.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;

/**
 * like 
 */
public class ConditionItemLike extends ConditionItemDouble {
	private static final long serialVersionUID = 1L;

	/**
	 * 左边like
	 */
	String leftLike;
	
	/**
	 * 右边like
	 */
	String rightLike;
	
	public ConditionItemLike(String loperand, String roperand, Object param) {
		super(DoubleOperandType.LIKE, loperand, roperand, param);
	}
	
	@Override
	protected void addParam() {
		if (canIgnore()) {
			return;
		}

		if (isParamLeft) {
			paramPair.add(this.loperand, fixParamValue());
		}
		if (isParamRight) {
			paramPair.add(this.roperand, fixParamValue());
		}
	}	
	
	/**
	 * Concatenates leftLike, the value's string form and rightLike, e.g. "%", "abc", "%" gives
	 * "%abc%"; null or empty signs are left out.
	 */
	private String fixParamValue() {
		StringBuilder sb = new StringBuilder(64);
		if (StringUtils.isNotEmpty(leftLike)) {
			sb.append(leftLike);
		}
		sb.append(paramValue);
		if(StringUtils.isNotEmpty(rightLike)) {
			sb.append(rightLike);
		}

		return sb.toString();
	}
}
