/*
 * On clause item; it adds nothing beyond its join-condition base.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-on子句
 * @ClassName: BuildItemOnClause
 */
public class BuildItemOnClause extends BuildItemJoinCondition {

	private static final long serialVersionUID = 1L;

}
