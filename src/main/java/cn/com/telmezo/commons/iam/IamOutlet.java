package cn.com.telmezo.commons.iam;

/**
 * IaM领域驱动设计的对外接口
 */
public interface IamOutlet {

}
