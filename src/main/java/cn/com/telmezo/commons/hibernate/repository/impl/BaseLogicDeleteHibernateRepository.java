/*
 * Adds soft deletion for entities implementing IDeleted: instead of removing the row, each method
 * marks the entity through doDelete and writes it back with an update on the current session.
 */
package cn.com.telmezo.commons.hibernate.repository.impl;

import cn.com.telmezo.commons.hibernate.repository.BaseLogicDeleteRepository;
import cn.com.telmezo.commons.vo.IDeleted;

import java.io.Serializable;

import org.hibernate.IdentifierLoadAccess;
import org.hibernate.Session;

public class BaseLogicDeleteHibernateRepository extends BaseHibernateRepository implements BaseLogicDeleteRepository {

	@Override
	public <T extends IDeleted> void deleteLogic(Class<T> clazz, Serializable id) {
		Session session = sessionFactory.getCurrentSession();
		IdentifierLoadAccess<T> identifierLoadAccess = session.byId(clazz);
		T entity = identifierLoadAccess.load(id);//load会立即访问数据库，必须做空判断
		// An unknown id is a silent no-op rather than an error.
		if(entity == null) {
			return;
		}
		entity.doDelete();
		session.update(entity);
	}
	
	@Override
	public <T extends IDeleted> void deleteLogic(T entity) {
		entity.doDelete();
		update(entity);
	}
}
