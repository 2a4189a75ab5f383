/*
 * Raises both InvokeInfoHolder levels for the length of the intercepted call and lowers them in
 * reverse order afterwards, even when the call throws.
 */
package cn.com.telmezo.commons.interceptor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 调用信息
 */
public class InvokeInfoInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		
		try{
			InvokeInfoHolder.increase() ;
			InvokeInfoHolder.increaseLocal() ;
			return invocation.proceed() ;
		}finally{
			InvokeInfoHolder.decreaseLocal() ;
			InvokeInfoHolder.decrease() ;
		}
	}
}
