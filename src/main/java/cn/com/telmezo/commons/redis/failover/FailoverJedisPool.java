/*
 * Pool of JedisFacade connections whose objects are built by a FailoverJedisFactory over the given
 * cluster; getJedis borrows one through the inherited getResource.
 */
package cn.com.telmezo.commons.redis.failover;

import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * jedis连接池，通过FailoverJedisFactory创建对象返回给调用方，以支持failover功能。
 */
public class FailoverJedisPool extends Pool<JedisFacade> {

    public FailoverJedisPool(final GenericObjectPoolConfig poolConfig, FailoverJedisCluster cluster, AbandonedConfig abandonedConfig) {
        super(poolConfig, new FailoverJedisFactory(cluster), abandonedConfig);
    }

    public JedisFacade getJedis() {
        return super.getResource();
    }

}
