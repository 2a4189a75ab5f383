package cn.com.telmezo.commons.iam;

/**
 * 领域驱动设计支持的服务接口
 */
public interface IamService {

}
