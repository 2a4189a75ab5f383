/*
 * Extends Jedis's JedisCluster with the JedisCommands methods that take a string key and byte[]
 * values. Each encodes the key with SafeEncoder and calls the inherited binary command.
 */
package cn.com.telmezo.commons.redis;

import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.HostAndPort;
import redis.clients.util.SafeEncoder;

/**
 * Jedis的JedisCluster，加上JedisCommands中以byte[]存取值的命令（key为字符串）。
 */
public class JedisCluster extends redis.clients.jedis.JedisCluster implements JedisCommands {

	public JedisCluster(Set<HostAndPort> nodes, int timeout, int maxRedirections, GenericObjectPoolConfig poolConfig) {
		// timeout applies to node connections, and maxRedirections caps how many cluster redirects
		// one command follows.
		super(nodes, timeout, maxRedirections, poolConfig);
	}

	@Override
	public Set<byte[]> zrevrangeByScoreBytes(String key, double max, double min, int offset, int count) {
		// Returns raw members scored between max and min, highest first, skipping offset entries
		// and returning at most count.
		return zrevrangeByScore(SafeEncoder.encode(key), max, min, offset, count);
	}

	@Override
	public String set(String key, byte[] value) {
		// The binary overload stores the value as the exact bytes given.
		return set(SafeEncoder.encode(key), value);
	}

	@Override
	public byte[] getBytes(String key) {
		// Gives null when the key is absent.
		return get(SafeEncoder.encode(key));
	}

	@Override
	public byte[] getSet(String key, byte[] value) {
		// Stores value and returns the previous bytes, or null if the key was absent.
		return getSet(SafeEncoder.encode(key), value);
	}

	@Override
	public Set<byte[]> zrevrangeByScoreBytes(String key, String max, String min, int offset, int count) {
		// String bounds allow Redis range syntax such as an exclusive "(5" or -inf and +inf.
		return zrevrangeByScore(SafeEncoder.encode(key), SafeEncoder.encode(max), SafeEncoder.encode(min), offset, count);
	}

	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, byte[] pivot, byte[] value) {
		// pivot is compared with list elements as bytes; the reply is the new length, -1 if pivot
		// is missing, or 0 if the key is missing.
		return linsert(SafeEncoder.encode(key), where, pivot, value);
	}

	@Override
	public Long rpushx(String key, byte[]... strings) {
		// Appends only when the list already exists; the reply is the list length, or 0 when the
		// key is absent.
		return rpushx(SafeEncoder.encode(key), strings);
	}

	@Override
	public Long lpushx(String key, byte[]... strings) {
		// Prepends only when the list already exists; the reply is the list length, or 0 when the
		// key is absent.
		return lpushx(SafeEncoder.encode(key), strings);
	}
}
