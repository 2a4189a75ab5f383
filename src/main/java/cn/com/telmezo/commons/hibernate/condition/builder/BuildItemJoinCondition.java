/*
 * Base for conditions attached to a join, such as on and with clauses, holding a Condition2 and an
 * id that UUIDGenerator generates when the item is created.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.UUIDGenerator;

/**
 * 构建项-所有JoinConditionClause类型的基类
 * @ClassName: BuildItemJoinCondition
 */
public abstract class BuildItemJoinCondition extends BuildItemCondition {

	private static final long serialVersionUID = 1L;
	
	/**
	 * JoinCondition的唯一ID
	 */
	private String joinConditionId = UUIDGenerator.generate(null);
	
	Condition2 condition;

	public Condition2 getCondition() {
		return condition;
	}

	public void setCondition(Condition2 condition) {
		this.condition = condition;
	}

	public String getJoinConditionId() {
		return joinConditionId;
	}

}
