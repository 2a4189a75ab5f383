/*
 * Gives each intercepted call a fresh id for its invoke level for the length of the call and
 * removes it afterwards, even when the call throws.
 */
package cn.com.telmezo.commons.interceptor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class InvokeIdInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		try{
			InvokeIdHolder.enter() ;
			return invocation.proceed() ;
		}finally{
			InvokeIdHolder.exit() ;
		}
	}
}
