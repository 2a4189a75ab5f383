/*
 * Renders a two-operand comparison such as u.age >= :age, where one side or neither side is a
 * :parameter. Unlike the between and in items, it binds its value only inside
 * toStringBuilderInternal, after the text is written, so modifiers set after construction are in
 * effect when the value is bound. With neither side a parameter it is never ignored.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

/**
 * 双目运算
 */
public class ConditionItemDouble extends ConditionItem {
	private static final long serialVersionUID = 1L;

	DoubleOperandType operandType;

	boolean isParamLeft;

	String loperand;

	boolean isParamRight;

	String roperand;

	Object paramValue;

	public ConditionItemDouble(DoubleOperandType operandType, String loperand,
			String roperand, Object param) {
		this.operandType = operandType;
		this.paramValue = param;

		loperand = StringUtils.trim(loperand);
		roperand = StringUtils.trim(roperand);
		isParamLeft = isParam(loperand);
		isParamRight = isParam(roperand);
		if (isParamLeft && isParamRight) {
			throw new SystemException("左操作数和右操作数不能都是参数");
		}

		// The stored key lacks the colon; rendering adds it back.
		if (isParamLeft) {
			this.loperand = getParamKey(loperand);
		} else {
			this.loperand = loperand;
		}
		if (isParamRight) {
			this.roperand = getParamKey(roperand);
		} else {
			this.roperand = roperand;
		}
	}

	protected void addParam() {
		// EQ：如果参数为空字符串，则忽略参数

		if (canIgnore()) { // 忽略
			return;
		}

		if (isParamLeft) {
			paramPair.add(this.loperand, paramValue);
		}
		if (isParamRight) {
			paramPair.add(this.roperand, paramValue);
		}
	}

	@Override
	public void toStringBuilderInternal() {
		if (canIgnore()) {
			// Only the non-parameter side is written, e.g. eq("u.name", null).toNull() gives "
			// u.name is null ".
			if (this.toNull) { // 忽略后转为空判断
				itemContent.append(" ");
				if (!isParamLeft) { // 只输出非参数一侧
					itemContent.append(this.loperand);
				}
				if (!isParamRight) {
					itemContent.append(this.roperand);
				}
				itemContent.append(" is null ");
			} else {
				itemContent.append(getItemContentWhenIgnored());
			}
			return;
		}

		itemContent.append(" ");
		if (isParamLeft) {
			itemContent.append(":");
		}
		itemContent.append(this.loperand);

		// not is read only in the LIKE case; for the other types it leaves the operator unchanged.
		switch (operandType) {
		case EQ:
			itemContent.append(" = ");
			break;
		case GE:
			itemContent.append(" >= ");
			break;
		case GT:
			itemContent.append(" > ");
			break;
		case LE:
			itemContent.append(" <= ");
			break;
		case LT:
			itemContent.append(" < ");
			break;
		case NE:
			itemContent.append(" != ");
			break;
		case LIKE: // like
			if (this.not == true) {
				itemContent.append(" not like ");
			} else {
				itemContent.append(" like ");
			}
			break;
		default:
			throw new SystemException("未支持的操作符");
		}
		if (isParamRight) {
			itemContent.append(":");
		}
		itemContent.append(this.roperand);

		// Binding after the ignore check means a value is bound only when the text names its
		// parameter.
		addParam();
	}

	@Override
	public boolean canIgnore() {
		if (!isParamLeft && !isParamRight) {
			return false;
		}

		return !isValidValue(paramValue);
	}
}
