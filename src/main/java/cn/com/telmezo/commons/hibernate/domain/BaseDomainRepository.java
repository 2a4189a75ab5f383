/*
 * Declares read operations over Hibernate entities: lookups by identifier, lookups by a list of
 * keys, and HQL queries returning either one Object or a List. Each HQL query is given either as a
 * raw string with a ParamPair or as a QLResult from the condition builder. Overloads optionally
 * add a QueryParam and a Callback, and the Class-typed forms return T or List<T> instead of Object
 * or List<?>.
 */
package cn.com.telmezo.commons.hibernate.domain;

import cn.com.telmezo.commons.hibernate.Callback;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.hibernate.condition.builder.QLResult;
import cn.com.telmezo.commons.query.param.QueryParam;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public interface BaseDomainRepository {
    <T> T get(Class<T> clazz, Serializable id);

    <T> T getWithLock(Class<T> clazz, Serializable id);

    <T> T load(Class<T> clazz, Serializable id);

    <T> List<T> findByIn(Class<T> clazz, QueryParam queryParam, List ids);

    <K, T> Map<K, T> getByIn(Class<T> clazz, QueryParam queryParam, List<K> keys);

    void flush();

    /**
     * The untyped single-result forms return Object, so callers must cast. The QLResult variants
     * take no separate ParamPair.
     */
    Object getByHQL(String hql, QueryParam queryParam, ParamPair paramPair, Callback callback);

    Object getByHQL(QLResult qlResult, Callback callback);

    Object getByHQL(String hql, ParamPair paramPair, Callback callback);

    Object getByHQL(QLResult qlResult, QueryParam queryParam);

    Object getByHQL(String hql, QueryParam queryParam, ParamPair paramPair);

    Object getByHQL(QLResult qlResult);

    Object getByHQL(String hql, ParamPair paramPair);

    <T> T getByHQL(Class<T> clazz, String hql, QueryParam queryParam, ParamPair paramPair, Callback callback);

    <T> T getByHQL(Class<T> clazz, String hql, ParamPair paramPair, Callback callback);

    <T> T getByHQL(Class<T> clazz, String hql, ParamPair paramPair);

    /**
     * Every findByHQL overload takes a QueryParam, unlike several of the getByHQL forms above.
     */
    List<?> findByHQL(QLResult qlResult, QueryParam queryParam, Callback callback);

    List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair, Callback callback);

    List<?> findByHQL(QLResult qlResult, QueryParam queryParam);

    List<?> findByHQL(String hql, QueryParam queryParam, ParamPair paramPair);

    <T> List<T> findByHQL(Class<T> clazz, String hql, QueryParam queryParam, ParamPair paramPair, Callback callback);

    <T> List<T> findByHQL(Class<T> clazz, String hql, QueryParam queryParam, ParamPair paramPair);

    Session getSession();
}
