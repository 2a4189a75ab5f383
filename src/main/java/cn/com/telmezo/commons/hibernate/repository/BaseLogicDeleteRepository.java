/*
 * Extends the base repository with logical deletion of IDeleted types, either by class and id or
 * by instance.
 */
package cn.com.telmezo.commons.hibernate.repository;

import cn.com.telmezo.commons.vo.IDeleted;

import java.io.Serializable;

public interface BaseLogicDeleteRepository extends BaseRepository {
	
	public <T extends IDeleted> void deleteLogic(Class<T> klazz, Serializable id);
	
	public <T extends IDeleted> void deleteLogic(T model);
	
	
}
