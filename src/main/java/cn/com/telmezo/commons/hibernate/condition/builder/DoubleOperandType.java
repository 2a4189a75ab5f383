/*
 * Operators ConditionItemDouble can render; LIKE is used through ConditionItemLike.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 双目运算类型
 */
public enum DoubleOperandType {
	EQ, GE, GT, LE, LT, NE, LIKE
}
