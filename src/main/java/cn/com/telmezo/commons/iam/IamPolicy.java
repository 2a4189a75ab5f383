package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 聚合领域策略接口
 */
public interface IamPolicy extends Serializable {

}
