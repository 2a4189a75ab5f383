/*
 * Runs the intercepted call, then closes the Hibernate session held for the current thread if
 * there is one and it is still open, on return or throw.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.hibernate.HibernateSessionHolder;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.Session;

public class HibernateSessionInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		try{
			return invocation.proceed() ;
		}finally{
			Session s = HibernateSessionHolder.getCurrentSession() ;
			// The null and isOpen checks let calls that never opened a session, or already closed
			// it, pass through without error.
			if (s != null && s.isOpen()){
				s.close() ;
			}
		}
	}


}
