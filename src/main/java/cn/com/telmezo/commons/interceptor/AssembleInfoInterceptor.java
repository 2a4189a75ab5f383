/*
 * Runs the intercepted call and then clears AssembleTypeHolder, whether the call returns or
 * throws, so nothing set during it stays on the thread.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class AssembleInfoInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		try{
			return invocation.proceed() ;
		}finally{
			AssembleTypeHolder.remove() ;
		}
	}


}
