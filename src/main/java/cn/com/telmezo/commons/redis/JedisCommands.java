/*
 * Extends the Jedis JedisCommands with byte-array variants of set, get, getSet, reverse
 * score-range queries, list insertion and push-if-exists. Callers can then store already
 * serialized values under string keys.
 */
package cn.com.telmezo.commons.redis;

import java.util.Set;

import redis.clients.jedis.BinaryClient;

public interface JedisCommands extends redis.clients.jedis.JedisCommands {
    Set<byte[]> zrevrangeByScoreBytes(final String key, double max, double min, int offset, int count);

    String set(final String key, byte[] value);

    byte[] getBytes(String key);

    byte[] getSet(String key, byte[] value);

    Set<byte[]> zrevrangeByScoreBytes(final String key, final String max, final String min, int offset, int count);

    Long linsert(String key, BinaryClient.LIST_POSITION where, byte[] pivot, byte[] value);

    Long rpushx(String key, byte[]... strings);

    Long lpushx(String key, byte[]... strings);
}
