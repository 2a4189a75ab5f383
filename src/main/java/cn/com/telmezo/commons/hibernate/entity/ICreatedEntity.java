package cn.com.telmezo.commons.hibernate.entity;

import java.util.Date;

/**
 * 带创建时间的业务实体接口
 */
public interface ICreatedEntity {
	/**
	 * 获取创建时间
	 */
	public Date getCreated();

	/**
	 * 设置创建时间
	 */
	public void setCreated(Date created);
}
