package cn.com.telmezo.commons.hibernate.entity;

/**
 * 创建用户是Integer类型的业务实体接口
 *
 */
public interface ICreatorIntegerEntity {
	/**
	 * 获取创建用户
	 */
	public Integer getCreator();

	/**
	 * 设置创建用户
	 */
	public void setCreator(Integer creator);
}
