/*
 * From clause: an aliased table item that also records the IamEntity class it reads from, set and
 * read through plain accessors.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.iam.IamEntity;

/**
 * 构建项-from子句
 * @ClassName: BuildItemFromClause
 */
public class BuildItemFromClause extends BuildItemTable {

	private static final long serialVersionUID = 1L;
	
	Class<? extends IamEntity> entityClazz;

	public Class<? extends IamEntity> getEntityClazz() {
		return entityClazz;
	}

	public void setEntityClazz(Class<? extends IamEntity> entityClazz) {
		this.entityClazz = entityClazz;
	}

}
