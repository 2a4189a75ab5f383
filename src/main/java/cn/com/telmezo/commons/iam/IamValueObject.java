package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 做为传入和返回且不可变的参数接口
 */
public interface IamValueObject extends Serializable {
	
}
