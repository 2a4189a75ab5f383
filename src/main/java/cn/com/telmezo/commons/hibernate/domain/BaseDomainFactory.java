/*
 * Declares persistence operations on entities, addressed either by class plus Serializable
 * identifier or by the entity instance, along with flush, merge and direct access to the Hibernate
 * Session.
 */
package cn.com.telmezo.commons.hibernate.domain;

import java.io.Serializable;

import org.hibernate.Session;

/**
 * 实体对象的操作工厂<br/>
 *
 */
public interface BaseDomainFactory {
    <T> T get(Class<T> clazz, Serializable id);

    <T> T getWithLock(Class<T> clazz, Serializable id);

    <T> T load(Class<T> clazz, Serializable id);

    <T> T lock(T entity);

    <T> T create(T entity);

    <T> void update(T entity);

    <T> T createOrUpdate(T entity);

    <T> void delete(Class<T> clazz, Serializable id);

    <T> void delete(T entity);

    void flush();

    <T> T merge(T entity);

    Session getSession();

}
