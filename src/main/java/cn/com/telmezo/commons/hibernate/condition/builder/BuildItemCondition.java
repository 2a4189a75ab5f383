/*
 * Base for condition clauses such as where, having and join conditions; it adds no members.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-所有Condition子句类型的基类,包括HavingClause和条件连接类等
 * @ClassName: BuildItemCondition
 */
public abstract class BuildItemCondition extends BuildItemNonSelectClause {

	private static final long serialVersionUID = 1L;

}
