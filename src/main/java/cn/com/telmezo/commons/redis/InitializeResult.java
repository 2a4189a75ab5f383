package cn.com.telmezo.commons.redis;

import java.io.Serializable;

/**
 * Initializer加载的值：RedisClusterManager把它序列化后存入redis，并把它本身返回给调用方，
 * 所以调用方的值类型实现此接口。
 */
public interface InitializeResult extends Serializable {
}
