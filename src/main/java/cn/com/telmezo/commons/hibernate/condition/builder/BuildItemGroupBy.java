/*
 * Group by clause item; its content is only the inherited itemContent text.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-group by子句
 * @ClassName: BuildItemGroupBy
 */
public class BuildItemGroupBy extends BuildItemNonSelectClause {

	private static final long serialVersionUID = 1L;

}
