/*
 * Base for the build items other than the select clause, such as from, joins, where and group by;
 * it adds no members.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-所有non select类型的基类
 * @ClassName: BuildItemNonSelectClause
 */
public abstract class BuildItemNonSelectClause extends BuildItem {

	private static final long serialVersionUID = 1L;
	
}
