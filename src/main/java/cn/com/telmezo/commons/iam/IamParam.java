package cn.com.telmezo.commons.iam;

import java.io.Serializable;

/**
 * 作为参数传入和返回接口
 *
 */
public interface IamParam extends Serializable {

}
