package cn.com.telmezo.commons.iam;

/**
 * 更新参数聚合领域对象接口
 */
public interface IamUpdateParam extends IamParam {
	
}
