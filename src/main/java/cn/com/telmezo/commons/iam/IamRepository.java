package cn.com.telmezo.commons.iam;

/**
 * 领域驱动设计支持的持久化接口
 */
public interface IamRepository {
	
}
