/*
 * Order by clause item; its content is only the inherited itemContent text.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-order by子句
 * @ClassName: BuildItemOrderBy
 */
public class BuildItemOrderBy extends BuildItemNonSelectClause {

	private static final long serialVersionUID = 1L;

}
