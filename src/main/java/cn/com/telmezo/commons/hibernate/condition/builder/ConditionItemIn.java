/*
 * Renders a membership test of a plain left expression against one :parameter bound to the whole
 * collection. The value is bound in the constructor; a null or empty collection makes the item
 * ignorable, and it then renders as 1 = 1 or 1 = 0.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.Collection;

/**
 * in
 */
public class ConditionItemIn extends ConditionItem {
	private static final long serialVersionUID = 1L;

	boolean isParamLeft;

	String loperand;

	boolean isParamRight;

	String roperand;

	Collection paramValue;

	/**
	 * Leaves every field at its default; paramValue stays null, so canIgnore reports true.
	 */
	ConditionItemIn() {
	}

	public ConditionItemIn(String loperand, String roperand,
			Collection collection) {
		this.paramValue = collection;

		loperand = StringUtils.trim(loperand);
		roperand = StringUtils.trim(roperand);
		boolean isParamLeft = isParam(loperand);
		boolean isParamRight = isParam(roperand);
		// Only the form property in :param is accepted; any other combination throws
		// SystemException naming both operands.
		if (!isParamLeft && isParamRight) {
			this.loperand = loperand;
			this.roperand = getParamKey(roperand);

			addParam();
		} else {
			throw new SystemException("左操作数(" + loperand + ")不能是参数，右操作数("
					+ roperand + ")必须是参数");
		}
	}

	protected void addParam() {
		if (canIgnore()) {
			return;
		}

		paramPair.add(this.roperand, paramValue);
	}

	@Override
	public void toStringBuilderInternal() {
		if (canIgnore()) {
			itemContent.append(getItemContentWhenIgnored());
			return;
		}

		itemContent.append(" ");
		itemContent.append(this.loperand);
		// A one-element collection renders as = or != against the same parameter, still bound to
		// the collection; e.g. [5] gives " u.id = :id_<id>" and [5, 6] gives " u.id in
		// (:id_<id>)".
		if (paramValue.size() == 1) { // 只有一个值时用=
			if (this.not == true) {
				itemContent.append(" != ");
			} else {
				itemContent.append(" = ");
			}
			itemContent.append(":");
			itemContent.append(this.roperand);
		} else {
			if (this.not == true) {
				itemContent.append(" not in (");
			} else {
				itemContent.append(" in (");
			}
			itemContent.append(":");
			itemContent.append(this.roperand);
			itemContent.append(")");
		}
	}

	@Override
	public boolean canIgnore() {
		return (paramValue == null || paramValue.isEmpty());
	}
}
