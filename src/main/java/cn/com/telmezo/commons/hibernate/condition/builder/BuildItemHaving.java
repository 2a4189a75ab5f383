/*
 * Having clause item that keeps its Condition2 in a package-private field.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-having子句
 * @ClassName: BuildItemHaving
 */
public class BuildItemHaving extends BuildItemCondition {

	private static final long serialVersionUID = 1L;
	
	Condition2 condition;

}
