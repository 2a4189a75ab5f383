/*
 * Single client type that joins the Jedis string and binary command sets, multi-key, advanced and
 * scripting commands, with an identity number, connection checks, disconnect, and helpers that
 * store any object under a key, optionally with an int second count, and read it back as a given
 * class.
 */
package cn.com.telmezo.commons.redis.failover;

import redis.clients.jedis.AdvancedBinaryJedisCommands;
import redis.clients.jedis.AdvancedJedisCommands;
import redis.clients.jedis.BasicCommands;
import redis.clients.jedis.BinaryJedisCommands;
import redis.clients.jedis.BinaryScriptingCommands;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.MultiKeyBinaryCommands;
import redis.clients.jedis.MultiKeyCommands;
import redis.clients.jedis.ScriptingCommands;

public interface JedisFacade extends BasicCommands, BinaryJedisCommands, MultiKeyBinaryCommands, AdvancedBinaryJedisCommands, BinaryScriptingCommands, JedisCommands, MultiKeyCommands, AdvancedJedisCommands, ScriptingCommands {
    public long getIdentity();

    boolean isConnected();

    void disconnect();

    String saveOrUpdate(String key, Object value);

    <T> T getValue(String key, Class<T> clazz);

    String saveOrUpdate(String key, Object value, int second);
}
