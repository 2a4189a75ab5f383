/*
 * Carries the query text and bound parameters that QLBuilder sets directly within the same
 * package.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import cn.com.telmezo.commons.hibernate.ParamPair;

public class QLResult {

	String QL;
	ParamPair paramPair;
	
	public String getQL() {
		return QL;
	}
	public ParamPair getParamPair() {
		return paramPair;
	}
	
}
