/*
 * Declares a single predicate that decides whether a given key is accepted.
 */
package cn.com.telmezo.commons.redis;

public interface KeyPattern {
    /**
     * 是否接受
     */
     boolean accept(String key);
}
