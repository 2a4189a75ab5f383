/*
 * With clause item; it adds nothing beyond its join-condition base.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-with子句
 * @ClassName: BuildItemWithClause
 */
public class BuildItemWithClause extends BuildItemJoinCondition {

	private static final long serialVersionUID = 1L;

}
