/*
 * Opens pooled connections for the pool that owns this factory. makeObject walks the cluster's
 * node list in its given order and keeps the first connection that both connects and answers a
 * ping. destroyObject and validateObject act only on the connection held in the PooledObject. The
 * factory holds no state of its own beyond the cluster it reads nodes and timeout from.
 */
package cn.com.telmezo.commons.redis.failover;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.log4j.Logger;

import cn.com.telmezo.commons.exception.SystemException;
import redis.clients.jedis.HostAndPort;

/**
 * 为连接池创建连接：按顺序尝试FailoverJedisCluster的节点，连到第一个应答的节点，
 * 所以一个节点停止时，新连接建在其他节点上。
 */
public class FailoverJedisFactory implements PooledObjectFactory<JedisFacade> {
    private static final Logger logger = Logger.getLogger(FailoverJedisFactory.class);

    private final FailoverJedisCluster cluster;

    public FailoverJedisFactory(FailoverJedisCluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public PooledObject<JedisFacade> makeObject() throws Exception {
        Exception last = null;
        // Order decides preference: with nodes [A, B], A is used whenever it answers, and B only
        // while A fails.
        for (HostAndPort node : cluster.getNodes()) {
            FailoverJedis jedis = new FailoverJedis(node.getHost(), node.getPort(), cluster.getTimeout());
            try {
                jedis.connect();
                // A successful connect alone is not enough; the ping makes sure the node actually
                // answers before the connection is handed out.
                jedis.ping();
                return new DefaultPooledObject<JedisFacade>(jedis);
            } catch (Exception e) {
                logger.warn("redis节点无应答:" + node, e);
                // The half-open socket is closed before moving on, so each failed node leaves no
                // open connection behind.
                jedis.disconnect();
                last = e;
            }
        }
        // With an empty node list the loop never runs and last stays null, so the exception
        // carries no cause.
        throw new SystemException("没有可用的redis节点", last);
    }

    @Override
    public void destroyObject(PooledObject<JedisFacade> p) throws Exception {
        JedisFacade jedis = p.getObject();
        // Quit and disconnect errors are swallowed so that destroying a broken connection always
        // completes and the pool can drop it.
        if (jedis.isConnected()) {
            try {
                jedis.quit();
            } catch (Exception e) {
            }
            try {
                jedis.disconnect();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean validateObject(PooledObject<JedisFacade> p) {
        JedisFacade jedis = p.getObject();
        try {
            // Any exception, such as a timeout or a closed socket, counts as invalid, so
            // validation reports false instead of throwing.
            return jedis.isConnected() && "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * No per-borrow state is kept on the connection, so activation and passivation have nothing to
     * reset.
     */
    @Override
    public void activateObject(PooledObject<JedisFacade> p) throws Exception {
    }

    @Override
    public void passivateObject(PooledObject<JedisFacade> p) throws Exception {
    }
}
