/*
 * Wraps a commons-pool2 GenericObjectPool built from the given config, factory and
 * abandoned-object settings. Borrowing goes through getResource. A FailoverJedis gets a
 * back-reference to this pool when it is borrowed. Resources go back through returnResource, or
 * through returnBrokenResource when broken. Every pool failure surfaces as a SystemException.
 */
package cn.com.telmezo.commons.redis.failover;

import java.io.Closeable;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import cn.com.telmezo.commons.exception.SystemException;

/**
 * 基于commons-pool2的对象池。借出的FailoverJedis在close()时归还到借出它的池。
 */
public abstract class Pool<T> implements Closeable {

    protected final GenericObjectPool<T> internalPool;

    public Pool(final GenericObjectPoolConfig poolConfig, PooledObjectFactory<T> factory, AbandonedConfig abandonedConfig) {
        this.internalPool = new GenericObjectPool<T>(factory, poolConfig, abandonedConfig);
    }

    @SuppressWarnings("unchecked")
    public T getResource() {
        T resource;
        try {
            // borrowObject may block or fail according to poolConfig; any failure, including an
            // exhausted or closed pool, is rethrown as SystemException.
            resource = internalPool.borrowObject();
        } catch (Exception e) {
            throw new SystemException("无法从连接池获取连接", e);
        }
        // Only FailoverJedis resources receive the back-reference; other resource types must be
        // handed back through returnResource or returnBrokenResource.
        if (resource instanceof FailoverJedis) {
            ((FailoverJedis) resource).setDataSource((Pool<JedisFacade>) this);
        }
        return resource;
    }

    protected void returnResource(T resource) {
        try {
            // A resource must be returned to the pool it was borrowed from; returning it twice or
            // to another pool makes commons-pool throw, which becomes SystemException here.
            internalPool.returnObject(resource);
        } catch (Exception e) {
            throw new SystemException("归还连接出错", e);
        }
    }

    /**
     * 连接已损坏：从池中销毁，不再借出。
     */
    protected void returnBrokenResource(T resource) {
        try {
            // invalidateObject calls the factory's destroyObject and frees the slot, so the pool
            // can create a fresh connection in its place.
            internalPool.invalidateObject(resource);
        } catch (Exception e) {
            throw new SystemException("销毁连接出错", e);
        }
    }

    @Override
    public void close() {
        // After closing, idle connections are destroyed and later getResource calls fail with
        // SystemException.
        internalPool.close();
    }
}
