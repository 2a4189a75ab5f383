/*
 * A single Jedis connection that also implements JedisFacade. Values are stored as bytes from
 * Functions.serialize under SafeEncoder-encoded keys. A connection that has a Pool attached
 * returns itself to that pool on close instead of disconnecting.
 */
package cn.com.telmezo.commons.redis.failover;

import java.util.concurrent.atomic.AtomicLong;

import cn.com.telmezo.commons.core.util.Functions;
import redis.clients.jedis.Jedis;
import redis.clients.util.SafeEncoder;

/**
 * JedisFacade的实现：一个Jedis连接，对象以序列化的byte[]存取（与RedisClusterManager相同）。
 * 从Pool借出后，close()把它归还给该池。
 */
public class FailoverJedis extends Jedis implements JedisFacade {
    /**
     * Shared by all instances, so connections are numbered 1, 2, 3 in creation order.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long identity = SEQUENCE.incrementAndGet();
    private Pool<JedisFacade> dataSource;

    public FailoverJedis(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    /**
     * 连接的编号，每个新建的连接不同。
     */
    @Override
    public long getIdentity() {
        return identity;
    }

    @Override
    public String saveOrUpdate(String key, Object value) {
        return set(SafeEncoder.encode(key), Functions.serialize(value));
    }

    @Override
    public <T> T getValue(String key, Class<T> clazz) {
        // A missing key returns null without calling deserialize.
        byte[] value = get(SafeEncoder.encode(key));
        if (value == null)
            return null;
        return Functions.deserialize(clazz, value);
    }

    @Override
    public String saveOrUpdate(String key, Object value, int second) {
        // setex writes the value and its expiry, in seconds, as one command.
        return setex(SafeEncoder.encode(key), second, Functions.serialize(value));
    }

    /**
     * Package-private, so only the failover package attaches the owning pool.
     */
    void setDataSource(Pool<JedisFacade> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void close() {
        // With no pool attached, the connection is closed directly.
        if (dataSource == null) {
            super.close();
            return;
        }
        Pool<JedisFacade> pool = dataSource;
        // The field is cleared before returning, so a repeated close takes the direct-close branch
        // instead of returning the connection to the pool again.
        dataSource = null;
        // A broken client goes back through returnBrokenResource, so the pool can discard it
        // rather than hand it out again.
        if (client.isBroken())
            pool.returnBrokenResource(this);
        else
            pool.returnResource(this);
    }
}
