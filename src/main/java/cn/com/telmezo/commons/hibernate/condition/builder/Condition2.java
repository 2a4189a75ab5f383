/*
 * Collects a chain of comparison items and joins them into the text of a query condition with
 * named parameters. Each adder builds a ConditionItem subclass and links it after the previous
 * item through addConditionItem, which stamps the and/or connective from currentAnd. Modifiers
 * such as not, required, toNull and the like signs then act on the last item added.
 * toStringBuilder renders the items in list order and getParamPair gathers their bound values;
 * two-operand and like items bind their values only while rendering, so getParamPair should follow
 * toStringBuilder. Items whose value is null or empty are not dropped but render as 1 = 1 or 1 =
 * 0.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.ParamPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Condition2 implements Serializable {
	private static final long serialVersionUID = 1L;

	public static Condition2 get(QLBuilder builder) {
		return new Condition2(builder);
	}

	private Condition2(QLBuilder builder) {
		this.qlBuilder = builder;
	}

	private QLBuilder qlBuilder;

	public QLBuilder getQlBuilder() {
		return qlBuilder;
	}

	/**
	 * 返回QLBuilder对象
	 */
	public QLBuilder end() {
		// Clears the builder's currentCondition before handing the builder back to continue the
		// chain.
		qlBuilder.currentCondition = null;
		return qlBuilder;
	}

	/**
	 * Connective for the next linked item: null means and, false means or; it is reset to null
	 * after each item is linked, so or() affects only one item.
	 */
	Boolean currentAnd;
	BuildItemCondition currentBuildItemCondition;
	/**
	 * Items in the order they were added; each item also holds links to its neighbours, which the
	 * ignored-item rendering reads.
	 */
	private List<ConditionItem> itemList = new ArrayList<ConditionItem>();

	/**
	 * When the list is empty the setting carries over to the second item, since the first item is
	 * linked without a connective and currentAnd is not reset then.
	 */
	public Condition2 or() {
		currentAnd = false;
		return this;
	}

	/**
	 * Appends the other condition's items by reference, linking its first item after this
	 * condition's last one with the pending connective; a null or empty condition changes nothing,
	 * and if this list is empty the first merged item keeps its own connective.
	 */
	public Condition2 add(Condition2 condition) {
		if (condition == null) {
			return this;
		}
		if (condition.itemList == null || condition.itemList.size() <= 0) {
			return this;
		}
		ConditionItem first = condition.itemList.get(0);

		if (itemList.size() > 0) {
			ConditionItem prev = itemList.get(itemList.size() - 1);
			prev.nextConditionItem = first;
			first.prevConditionItem = prev;
			if (currentAnd == null) {
				first.and = true;
			} else {
				first.and = currentAnd;
			}
			currentAnd = null;
		}

		itemList.addAll(condition.itemList);

		return this;
	}

	/**
	 * The first item gets no connective, so toStringBuilder writes only a space before it; every
	 * later item gets and unless or() was called just before.
	 */
	private void addConditionItem(ConditionItem conditionItem) {
		if (itemList.size() > 0) {
			ConditionItem prev = itemList.get(itemList.size() - 1);
			prev.nextConditionItem = conditionItem;
			conditionItem.prevConditionItem = prev;
			if (currentAnd == null) {
				conditionItem.and = true;
			} else {
				conditionItem.and = currentAnd;
			}
			currentAnd = null;
		}

		itemList.add(conditionItem);
	}

	/**
	 * Drops everything up to the first dot of the trimmed operand and prefixes a colon, e.g. "
	 * u.name " gives ":name" and "a.b.c" gives ":b.c"; the colon is what marks it as a parameter.
	 */
	private String getDefaultRoperand(String loperand) {
		String roperand = loperand.trim();
		int index = roperand.indexOf(".");
		if (index == -1) {
			roperand = ":" + roperand;
		} else {
			roperand = ":" + roperand.substring(index + 1);
		}

		return roperand;
	}

	/**
	 * The two-argument forms of eq, ge, gt, le, lt, ne, like and in all bind param to a parameter
	 * named after the property through getDefaultRoperand.
	 */
	public Condition2 eq(String loperand, Object param) {
		return eq(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * = 如果参数为空字符串，则忽略参数
	 */
	public Condition2 eq(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.EQ, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 ge(String loperand, Object param) {
		return ge(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * >=
	 */
	public Condition2 ge(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.GE, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 gt(String loperand, Object param) {
		return gt(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * >
	 */
	public Condition2 gt(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.GT, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 le(String loperand, Object param) {
		return le(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * <=
	 */
	public Condition2 le(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.LE, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 lt(String loperand, Object param) {
		return lt(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * <
	 */
	public Condition2 lt(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.LT, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 ne(String loperand, Object param) {
		return ne(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * !=
	 */
	public Condition2 ne(String loperand, String roperand, Object param) {
		ConditionItemDouble item = new ConditionItemDouble(
				DoubleOperandType.NE, loperand, roperand, param);
		addConditionItem(item);
		return this;
	}

	public Condition2 like(String loperand, Object param) {
		return like(loperand, getDefaultRoperand(loperand), param);
	}

	/**
	 * like
	 */
	public Condition2 like(String loperand, String roperand, Object param) {
		ConditionItemLike item = new ConditionItemLike(loperand, roperand,
				param);
		addConditionItem(item);
		return this;
	}

	public Condition2 in(String loperand, Collection collection) {
		return in(loperand, getDefaultRoperand(loperand), collection);
	}

	/**
	 * in
	 */
	public Condition2 in(String loperand, String roperand, Collection collection) {
		// The whole collection is bound as one parameter; a null or empty collection makes the
		// item ignorable.
		ConditionItemIn item = new ConditionItemIn(loperand, roperand,
				collection);
		addConditionItem(item);
		return this;
	}

	/**
	 * is null
	 */
	public Condition2 isNull(String loperand) {
		// The item is never ignorable, whatever the data, because it binds no value.
		ConditionItemNull item = new ConditionItemNull(loperand);
		item.not = false;
		addConditionItem(item);
		return this;
	}

	/**
	 * is not null
	 */
	public Condition2 isNotNull(String loperand) {
		ConditionItemNull item = new ConditionItemNull(loperand);
		item.not = true;
		addConditionItem(item);
		return this;
	}

	/**
	 * params are matched, in order, to whichever operands start with a colon, so between("u.age",
	 * ":min", ":max", 18, 60) binds 18 to min and 60 to max; there must be at least one value per
	 * parameter operand.
	 */
	public Condition2 between(String loperand, String roperand1,
			String roperand2, Object... params) {
		ConditionItemBetween item = new ConditionItemBetween(loperand,
				roperand1, roperand2, params);
		addConditionItem(item);
		return this;
	}

	/**
	 * 条件是否可以忽略 如果所有条件都可以忽略，则此条件可以忽略
	 */
	public boolean canIgnore() {
		// An empty list counts as ignorable, since no item is found that must stay.
		for (ConditionItem conditionItem : itemList) {
			if (!conditionItem.canIgnore()) { // 有一个不可以忽略，则整个条件都不可忽略
				return false;
			}
		}

		return true;
	}

	/**
	 * 在最后一个元素前加左括号
	 */
	public Condition2 leftBracket() {
		// On an empty list this passes -1, which the overload returns on before indexing.
		leftBracket(itemList.size() - 1);
		return this;
	}

	/**
	 * 在前面加左括号
	 * 
	 * @param operandIndex 操作数的下标，从0开始
	 */
	public Condition2 leftBracket(int operandIndex) {
		// Only the empty list is guarded; an index outside 0..size-1 throws
		// IndexOutOfBoundsException from the list. Brackets are counts on the item, so two calls
		// add two brackets.
		if (itemList.size() == 0) {
			return this;
		}
		ConditionItem item = itemList.get(operandIndex);
		item.addLeftBracket();

		return this;
	}

	/**
	 * 在最后一个元素后加右括号
	 */
	public Condition2 rightBracket() {
		rightBracket(itemList.size() - 1);
		return this;
	}

	/**
	 * 在后面加右括号
	 * 
	 * @param operandIndex 操作数的下标，从0开始
	 */
	public Condition2 rightBracket(int operandIndex) {
		if (itemList.size() == 0) {
			return this;
		}
		ConditionItem item = itemList.get(operandIndex);
		item.addRightBracket();

		return this;
	}

	/**
	 * 在左边加%，用于like查询
	 */
	public Condition2 leftLike() {
		return leftLike("%");
	}

	/**
	 * 在左边加符号，用于like查询
	 * 
	 * @param sign
	 *            如: %
	 */
	public Condition2 leftLike(String sign) {
		if (StringUtils.isEmpty(sign)) {
			return this;
		}
		// Acts on the last item only and needs like() just before; on an empty list get(-1) throws
		// IndexOutOfBoundsException. An empty sign leaves any earlier sign in place.
		ConditionItem item = itemList.get(itemList.size() - 1);
		if (!(item instanceof ConditionItemLike)) {
			throw new SystemException("请先调用like方法");
		}
		((ConditionItemLike) item).leftLike = sign;

		return this;
	}

	/**
	 * 在右边加%，用于like查询
	 */
	public Condition2 rightLike() {
		return rightLike("%");
	}

	/**
	 * 在右边加符号，用于like查询
	 * 
	 * @param sign
	 *            如: %
	 */
	public Condition2 rightLike(String sign) {
		if (StringUtils.isEmpty(sign)) {
			return this;
		}
		// Same last-item rule as leftLike; the sign is applied to the bound value when the item
		// renders.
		ConditionItem item = itemList.get(itemList.size() - 1);
		if (!(item instanceof ConditionItemLike)) {
			throw new SystemException("请先调用like方法");
		}
		((ConditionItemLike) item).rightLike = sign;

		return this;
	}

	/**
	 * The check runs at once, so toNull() must come before required() for a null value to pass;
	 * otherwise an ignorable value throws SystemException here rather than at render time.
	 */
	public Condition2 required() {
		ConditionItem item = itemList.get(itemList.size() - 1);
		item.required = true;
		item.checkRequired();

		return this;
	}

	/**
	 * Like items pass too, being a subclass of ConditionItemDouble; when the value is ignorable
	 * the item then renders the non-parameter side with is null instead of 1 = 1 or 1 = 0.
	 */
	public Condition2 toNull() {
		ConditionItem item = itemList.get(itemList.size() - 1);
		if (!(item instanceof ConditionItemDouble)) {
			throw new SystemException("只有双目运算才支持toNull方法");
		}
		item.toNull = true;

		return this;
	}

	/**
	 * How not shows depends on the item: null, in and between items honor it, while two-operand
	 * items read it only for like.
	 */
	public Condition2 not() {
		ConditionItem item = itemList.get(itemList.size() - 1);
		item.not = true;

		return this;
	}

	/**
	 * Each item keeps its own ParamPair; this merges them in list order.
	 */
	public ParamPair getParamPair() {
		ParamPair paramPair = new ParamPair();
		for (ConditionItem conditionItem : itemList) {
			paramPair.add(conditionItem.paramPair);
		}

		return paramPair;
	}

	/**
	 * For example eq("u.a", 1).or().eq("u.b", 2) renders as u.a = :a_<id> or u.b = :b_<id>, give
	 * or take spaces, with the first item preceded by a bare space.
	 */
	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder();
		for (ConditionItem conditionItem : itemList) {
			if (conditionItem.and != null) {
				if (conditionItem.and) {
					sb.append(" and ");
				} else {
					sb.append(" or ");
				}
			} else {
				sb.append(" ");
			}
			sb.append(conditionItem.toStringBuilder());
		}

		return sb;
	}
}
