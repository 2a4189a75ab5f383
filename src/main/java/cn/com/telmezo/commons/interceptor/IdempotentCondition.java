/*
 * Supplies the key under which concurrent calls of one method share a result.
 */
package cn.com.telmezo.commons.interceptor;

import org.aopalliance.intercept.MethodInvocation;

public interface IdempotentCondition {
	public void setMethodInvocation(MethodInvocation invocation) ;
	public Object getKey() ;
	
}
