package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 聚合领域实体接口
 */
public interface IamEntity extends Serializable {
	
}
