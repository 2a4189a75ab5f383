/*
 * Generic Hibernate data access. Each method obtains its session from getSession and delegates to
 * the matching Session call, so every operation joins either the current transaction or the
 * thread's non-transactional session.
 */
package cn.com.telmezo.commons.hibernate.domain.impl;

import cn.com.telmezo.commons.hibernate.domain.AbstractHibernateDomain;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainFactory;

import java.io.Serializable;

import org.hibernate.LockOptions;
import org.hibernate.Session;

public class BaseDomainFactoryImpl extends AbstractHibernateDomain implements BaseDomainFactory {

    @Override
    public <T> T get(Class<T> clazz, Serializable id) {
        // get queries immediately and returns null when no row has this id.
        return this.getSession().get(clazz, id);
    }

    @Override
    public <T> T getWithLock(Class<T> clazz, Serializable id) {
        // LockOptions.UPGRADE issues a locking select, so the row stays locked until the
        // transaction ends.
        return this.getSession().get(clazz, id, LockOptions.UPGRADE);
    }

    @Override
    public <T> T load(Class<T> clazz, Serializable id) {
        // load may return an uninitialized proxy; a missing row only shows up as an exception once
        // the proxy is used.
        return this.getSession().load(clazz, id);
    }

    /**
     * 对实体加悲观锁(select ... for update)，锁在事务结束时释放
     */
    @Override
    public <T> T lock(T entity) {
        this.getSession().buildLockRequest(LockOptions.UPGRADE).lock(entity);
        return entity;
    }

    @Override
    public <T> T create(T entity) {
        this.getSession().save(entity);
        return entity;
    }

    @Override
    public <T> void update(T entity) {
        this.getSession().update(entity);
    }

    @Override
    public <T> T createOrUpdate(T entity) {
        // saveOrUpdate chooses insert or update from the entity's identifier state.
        this.getSession().saveOrUpdate(entity);
        return entity;
    }

    @Override
    public <T> void delete(Class<T> clazz, Serializable id) {
        Session session = this.getSession();
        // byId(...).getReference supplies an instance to delete without an explicit get first.
        session.delete(session.byId(clazz).getReference(id));
    }

    @Override
    public <T> void delete(T entity) {
        this.getSession().delete(entity);
    }

    /**
     * 返回session中受管理的实体对象
     */
    @Override
    public <T> T merge(T entity) {
        // merge copies the given state onto the managed instance and returns that instance; the
        // argument itself stays detached.
        return (T) this.getSession().merge(entity);
    }
}
