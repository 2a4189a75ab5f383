/*
 * Holds one Hibernate Session per thread in a ThreadLocal; AbstractHibernateDomain fills it when
 * no transaction is active.
 */
package cn.com.telmezo.commons.hibernate;

import org.hibernate.Session;

/**
 * 按线程保存事务外打开的Session，由HibernateSessionInterceptor在调用结束后关闭
 */
public class HibernateSessionHolder {

	private static final ThreadLocal<Session> SESSION_THREAD_LOCAL = new ThreadLocal<Session>();

	/**
	 * 当前线程的Session，没有设置时为null
	 */
	public static Session getCurrentSession() {
		return SESSION_THREAD_LOCAL.get();
	}

	public static void setCurrentSession(Session session) {
		SESSION_THREAD_LOCAL.set(session);
	}

	/**
	 * remove only drops the reference; it does not close the Session.
	 */
	public static void remove() {
		SESSION_THREAD_LOCAL.remove();
	}
}
