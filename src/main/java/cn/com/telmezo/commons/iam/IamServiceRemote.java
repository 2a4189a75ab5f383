package cn.com.telmezo.commons.iam;

/**
 * 领域驱动设计支持的远程服务接口
 */
public interface IamServiceRemote extends IamService {
	
}
