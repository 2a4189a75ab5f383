/*
 * Base for one comparison in a condition: holds the connective to the previous item, links to both
 * neighbours, bracket counts, modifier flags, the text buffer and the values to bind. Subclasses
 * decide canIgnore and write their text in toStringBuilderInternal, which toStringBuilder wraps in
 * the counted brackets. When an item is ignored, getItemContentWhenIgnored picks 1 = 1 or 1 = 0
 * from the neighbouring connectives so the rest of the expression keeps its meaning.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.core.util.UUIDGenerator;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.ParamPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 条件子元素基类
 */
public abstract class ConditionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * true for and, false for or, null for the first item of a condition.
	 */
	Boolean and;

	ConditionItem prevConditionItem;

	ConditionItem nextConditionItem;

	/**
	 * 是否必须，为true的时候，如果可以忽略，则不忽略，而报SystemException错误
	 */
	boolean required = false;

	/**
	 * 是否转换为isNull，如property=:param语句，如果可以忽略，则转换为property is null
	 */
	boolean toNull = false;

	/**
	 * 取反，=改为!=
	 */
	boolean not = false;

	/**
	 * 存在没使用别名的属性
	 */
	boolean existsAttributeWithoutAlias = false;

	/**
	 * 已经使用了的别名
	 */
	List<String> aliasUsedList = new ArrayList<String>();

	/**
	 * Number of ( written before the item, with rightBracketCount counting ) after it; their
	 * difference tells getItemContentWhenIgnored whether the item opens or closes a group.
	 */
	protected int leftBracketCount = 0;

	protected int rightBracketCount = 0;

	/**
	 * 子元素的文本内容
	 */
	StringBuilder itemContent = new StringBuilder(64);

	/**
	 * 参数
	 */
	ParamPair paramPair = new ParamPair();

	/**
	 * 不忽略空字符串参数
	 */
	boolean notIgnoreEmptyString = false;

	/**
	 * 获取参数关键字
	 * 
	 * @param maybeParam
	 *            可能是参数
	 */
	public String getParamKey(String maybeParam) {
		// Turns ":u.name" into "u_name_" plus a generated id; the colon is dropped here and added
		// back when rendering, and the id keeps two items with the same name from sharing a key.
		// Non-parameters come back unchanged.
		if (isParam(maybeParam)) { // 参数形式:param
			// 防止重复添加参数，这里加上UUID
			StringBuilder paramSb = new StringBuilder();
			paramSb.append(maybeParam.substring(1).replaceAll("\\.", "_"));
			paramSb.append("_");
			paramSb.append(UUIDGenerator.generate(null, false));

			return paramSb.toString();
		}

		return maybeParam;
	}

	protected boolean isParam(String maybeParam) {
		// A null operand throws NullPointerException here.
		return maybeParam.startsWith(":"); // 参数形式:param
	}

	protected boolean isFirst() {
		return (prevConditionItem == null);
	}

	protected boolean isLast() {
		return (nextConditionItem == null);
	}

	public void addLeftBracket() {
		leftBracketCount++;
	}

	public void addRightBracket() {
		rightBracketCount++;
	}

	/**
	 * 在忽略后，获取文本内容
	 */
	protected String getItemContentWhenIgnored() {
		// The replacement is 1 = 1 next to an and and 1 = 0 next to an or, so the neighbour
		// decides the result; e.g. in "x = :p or y = :q" with p empty, the first item becomes 1 =
		// 0, leaving only y = :q to decide. A lone item becomes 1 = 1.
		if (isFirst() && isLast()) {
			return " 1 = 1 "; // 独一无二的元素
		} else if (isFirst()) { // 第一个元素
			if (nextConditionItem.and) { // and，为了正确的括号生成sql
				return " 1 = 1 ";
			} else {
				return " 1 = 0 ";
			}
		} else if (isLast()) { // 最后一个元素
			if (and) { // and，为了正确的括号生成sql
				return " 1 = 1 ";
			} else {
				return " 1 = 0 ";
			}
		}

		// 是一个括号的开始
		if ((leftBracketCount - rightBracketCount) > 0) {
			if (nextConditionItem.and) { // and
				return " 1 = 1 ";
			} else { // or
				return " 1 = 0 ";
			}
		} // 是一个括号的结束
		else if ((leftBracketCount - rightBracketCount) < 0) {
			if (and) { // and
				return " 1 = 1 ";
			} else { // or
				return " 1 = 0 ";
			}
		} else { // 其他
			if (!and && !nextConditionItem.and) { // or,or
				if (and) { // and
					return " 1 = 1 ";
				} else { // or
					return " 1 = 0 ";
				}
			} else { // or,and/and,or/and,and
				return " 1 = 1 ";
			}
		}
	}

	public void notIgnoreEmptyString() {
		notIgnoreEmptyString = true;
	}

	/**
	 * A String counts only when non-empty unless notIgnoreEmptyString() was called; any other
	 * non-null value, an empty collection included, counts as valid.
	 */
	protected boolean isValidValue(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			if (notIgnoreEmptyString) {
				return true;
			}
			return StringUtils.isNotEmpty((String) value);
		}

		return true;
	}

	/**
	 * 此条件是否可以忽略，条件值为null、空字符传或空集合时忽略
	 */
	public abstract boolean canIgnore();

	public void checkRequired() {
		// Passes when toNull is set, since such an item renders is null instead of being dropped.
		if (canIgnore() && required && !toNull) {
			throw new SystemException("参数不可忽略");
		}
	}

	public StringBuilder toStringBuilder() {
		// Writes into the item's own itemContent, which toString() later returns.
		for (int i = 0; i < leftBracketCount; i++) {
			itemContent.append("(");
		}

		toStringBuilderInternal();

		for (int i = 0; i < rightBracketCount; i++) {
			itemContent.append(")");
		}

		return itemContent;
	}

	/**
	 * 生成此条件的文本内容，写入itemContent
	 */
	public abstract void toStringBuilderInternal();

	@Override
	public String toString() {
		return itemContent.toString();
	}
}
