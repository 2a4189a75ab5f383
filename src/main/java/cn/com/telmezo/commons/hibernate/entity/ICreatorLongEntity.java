package cn.com.telmezo.commons.hibernate.entity;

/**
 * 创建用户是Long类型的业务实体接口
 *
 */
public interface ICreatorLongEntity {
	/**
	 * 获取创建用户
	 */
	public Long getCreator();

	/**
	 * 设置创建用户
	 */
	public void setCreator(Long creator);
}
