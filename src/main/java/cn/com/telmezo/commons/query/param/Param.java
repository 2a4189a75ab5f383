/*
 * Empty serializable base for parameter objects, implementing IamParam.
 */
package cn.com.telmezo.commons.query.param;

import cn.com.telmezo.commons.iam.IamParam;

/**
 * 参数基类
 */
public class Param implements IamParam {

	private static final long serialVersionUID = 1L;

}
