/*
 * Select clause item that tracks its aliases in a list and flags whether any selected attribute
 * lacks an alias; the list starts empty and the flag false.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建项-select子句
 * @ClassName: BuildItemSelectClause
 */
public class BuildItemSelectClause extends BuildItem {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 是否存在没有别名的Attribute
	 */
	boolean hasAttributeOfSelectClauseWithoutAlias = false;
	
	/**
	 * select子句中的别名列表
	 */
	List<String> aliasOfSelectClauseList = new ArrayList<>();

}
