/*
 * Base for join items: an aliased table with the joined IamEntity class, a fetch flag that starts
 * false, and a join id fixed at construction.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.core.util.UUIDGenerator;
import cn.com.telmezo.commons.iam.IamEntity;

/**
 * 构建项-所有JoinClause类型的基类
 * @ClassName: BuildItemJoin
 */
public abstract class BuildItemJoin extends BuildItemTable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * join的ID
	 */
	private final String joinId;
	
	/**
	 * 实体类型
	 */
	Class<? extends IamEntity> entityClazz;
	
	/**
	 * 是否fetch
	 */
	boolean fetch = false;
	
	
	public BuildItemJoin() {
		// The id is generated once per instance by UUIDGenerator, and because the field is final,
		// no setter can change it later.
		this.joinId = UUIDGenerator.generate(null);
	}

	public Class<? extends IamEntity> getEntityClazz() {
		return entityClazz;
	}

	public void setEntityClazz(Class<? extends IamEntity> entityClazz) {
		this.entityClazz = entityClazz;
	}

	public String getJoinId() {
		return joinId;
	}

}
