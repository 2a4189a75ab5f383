/*
 * Generic persistence contract: each write or lookup takes either an entity instance or an entity
 * class with a Serializable id, and the type parameter carries that entity type back to the
 * caller.
 */
package cn.com.telmezo.commons.hibernate.repository;

import java.io.Serializable;

public interface BaseRepository {
	public <T> T create(T model);

	public <T> void update(T model);

	public <T> T createOrUpdate(T model);

	public <T> T get(Class<T> klazz, Serializable id);

	public <T> T load(Class<T> klazz, Serializable id);

	public <T> void delete(Class<T> klazz, Serializable id);

	public <T> void delete(T entity);
	
	public void flush();
	
	public <T> T merge(T model);
}
