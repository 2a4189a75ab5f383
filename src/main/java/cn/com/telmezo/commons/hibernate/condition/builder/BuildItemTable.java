/*
 * Base for items that name a table under an alias, such as from clauses and joins; the alias
 * starts null.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-带别名的表
 * @ClassName: BuildItemTable
 */
public abstract class BuildItemTable extends BuildItemNonSelectClause {

	private static final long serialVersionUID = 1L;

	String alias;
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
