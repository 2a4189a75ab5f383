package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 查询条件聚合领域对象接口
 */
public interface IamCondition extends Serializable {

}
