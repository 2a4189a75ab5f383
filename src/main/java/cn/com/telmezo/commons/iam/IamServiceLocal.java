package cn.com.telmezo.commons.iam;

/**
 * 领域驱动设计支持的本地服务接口
 */
public interface IamServiceLocal extends IamService {
	
}
