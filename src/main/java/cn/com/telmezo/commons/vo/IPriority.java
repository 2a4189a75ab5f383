/*
 * Priority comparison contract: each method compares this object against another Priority.
 */
package cn.com.telmezo.commons.vo;

/**
 * 优先级
 */
public interface IPriority {

  boolean lt(Priority priority);

  boolean le(Priority priority);

  boolean eq(Priority priority);

  boolean ge(Priority priority);

  boolean gt(Priority priority);

}
