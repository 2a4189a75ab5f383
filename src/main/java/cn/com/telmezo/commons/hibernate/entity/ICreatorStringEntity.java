package cn.com.telmezo.commons.hibernate.entity;

/**
 * 创建用户是String类型的业务实体接口
 */
public interface ICreatorStringEntity {
	/**
	 * 获取创建用户
	 */
    String getCreator();

	/**
	 * 设置创建用户
	 */
    void setCreator(String creator);
}
