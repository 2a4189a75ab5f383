/*
 * Query hook that receives the Hibernate Session and Query through before().
 */
package cn.com.telmezo.commons.hibernate;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 查询时回调
 * @ClassName: Callback
 */
public interface Callback {

	void before(Session session, Query query);

}
