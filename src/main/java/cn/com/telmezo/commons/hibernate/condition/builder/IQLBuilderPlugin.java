/*
 * Hook handed a QLBuilder with its registration attributes and each clause part: select, other
 * select, from, joins, join conditions, where, group by, having and order by.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import java.util.List;
import java.util.Map;

public interface IQLBuilderPlugin {
	public void plugin(QLBuilder builder,
			Map<String, Object> registionAttributes,
			BuildItemSelectClause selectClause,
			BuildItemSelectClause otherSelectClause,
			BuildItemFromClause fromClause, List<BuildItemJoin> joins,
			Map<String, BuildItemJoinCondition> joinConditions,
			BuildItemWhereClause whereClause, BuildItemGroupBy groupBy,
			BuildItemHaving having, BuildItemOrderBy orderBy);
}
