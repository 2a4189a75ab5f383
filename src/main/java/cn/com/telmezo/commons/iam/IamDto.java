package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 成员变量不可变可作为参数传入和返回接口 
 */
public interface IamDto extends Serializable {
	
}
