package cn.com.telmezo.commons.iam;

/**
 * 领域对象(实体、条件、参数、工厂等)工厂类接口
 */
public interface IamDomainFactory {

}
