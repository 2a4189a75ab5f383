/*
 * Where clause item holding its Condition2, which the accessors read and replace without copying
 * or checking it.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-where子句
 * @ClassName: BuildItemWhereClause
 */
public class BuildItemWhereClause extends BuildItemCondition {

	private static final long serialVersionUID = 1L;

	Condition2 condition;

	public Condition2 getCondition() {
		return condition;
	}

	public void setCondition(Condition2 condition) {
		this.condition = condition;
	}

}
