package cn.com.telmezo.commons.iam;

/**
 * 查询参数聚合领域对象接口
 */
public interface IamQueryParam extends IamParam {
	
}
