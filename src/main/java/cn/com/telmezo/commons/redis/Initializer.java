/*
 * Declares one callback that produces an InitializeResult for a given cache key.
 */
package cn.com.telmezo.commons.redis;

/**
 * 数据初始化器
 *
 */
public interface Initializer {
    InitializeResult initialize(String key);
}
