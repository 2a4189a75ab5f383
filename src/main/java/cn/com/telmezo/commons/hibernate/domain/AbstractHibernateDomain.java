/*
 * Base class that supplies a Hibernate Session to domain operations. Inside an active transaction
 * it uses the factory's current session. Outside one it reuses or opens a per-thread session kept
 * in HibernateSessionHolder.
 */
package cn.com.telmezo.commons.hibernate.domain;

import cn.com.telmezo.commons.hibernate.HibernateSessionHolder;

import javax.annotation.Resource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hibernate领域对象操作的基类
 */
public abstract class AbstractHibernateDomain {

	@Resource
	protected SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * 事务中返回当前事务的Session；事务外打开一个Session放入HibernateSessionHolder，由HibernateSessionInterceptor关闭
	 */
	public Session getSession() {
		// isActualTransactionActive is false for non-transactional synchronization scopes, so
		// those scopes also take the holder path.
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			return sessionFactory.getCurrentSession();
		}
		Session session = HibernateSessionHolder.getCurrentSession();
		// A closed session left in the holder is replaced rather than reused.
		if (session == null || !session.isOpen()) {
			session = sessionFactory.openSession();
			HibernateSessionHolder.setCurrentSession(session);
		}
		return session;
	}

	public void flush() {
		// Flushes whichever session getSession selected.
		getSession().flush();
	}
}
