/*
 * Declares a single callback method that takes no arguments and returns nothing.
 */
package cn.com.telmezo.commons.redis;

/**
 * 回调方法
 *
 */
public interface RedisCallback {

    void callback();
}
