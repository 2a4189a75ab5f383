/*
 * Builds a JedisCluster from configured host:port strings and exposes it as a Spring singleton
 * factory bean, and also serves as a cache helper. afterPropertiesSet parses the addresses and
 * creates the cluster, and init publishes the instance through the static get(). set and get store
 * objects serialized with Functions and write a marker for null, so a cached null differs from a
 * missing key. On a miss, get asks the key patterns in list order and uses the first match's
 * initializer to load the value and write it back.
 */
package cn.com.telmezo.commons.redis;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class RedisClusterManager implements FactoryBean<JedisCluster>,InitializingBean{
	/**
	 * Stored in place of null values; any stored bytes equal to this marker read back as null.
	 */
	private static final byte[] NULL_VALUE="null".getBytes();

	/**
	 * Null until init has run on a bean instance; a later init replaces it.
	 */
	private volatile static RedisClusterManager manager = null;

	private Map<KeyPattern, Initializer> initializers = new ConcurrentHashMap<>();
	/**
	 * The list fixes lookup order, and the map supplies the initializer for each pattern.
	 */
	private List<KeyPattern> keyPatterns = new ArrayList<>();
	private JedisPoolConfig config=null;

	private JedisCluster jedisCluster;
	private Set<String> addressList = new HashSet<>();
	private Integer timeout;
	private Integer maxRedirections;

	public static RedisClusterManager get() {
		return manager;
	}

	@PostConstruct
	public void init() {
		manager = this;
	}

	public void registerInitializer(KeyPattern keyPattern,Initializer initializer) {
		// A null initializer is rejected before either collection is changed.
		if (initializer == null)
			throw new SystemException("初始化器不能为空");
		// Registering the same pattern twice adds a second list entry but replaces the map value,
		// so lookups use the latest initializer.
		this.keyPatterns.add(keyPattern);
		this.initializers.put(keyPattern,initializer);
	}

	/**
	 * 以byte[]格式存储数据, 无论是否是null值,都不会产生序列化出错的问题
	 *
	 * @param key
	 * @param value
	 */
	public void set(String key, Object value) {
		if (value == null) {
			jedisCluster.set(key, NULL_VALUE);
			return;
		}
		jedisCluster.set(key, Functions.serialize(value));
	}

	/**
	 * 获取key对象
	 *
	 * @param key
	 */
	public <T> T get(Class<T> clazz, String key) {
		byte[] value = jedisCluster.getBytes(key);
		if (value == null) {
			Initializer initializer=null;
			// The first accepting pattern wins, even if later patterns would also accept the key.
			for(KeyPattern keyPattern:keyPatterns){
				if(keyPattern.accept(key)){
					initializer=initializers.get(keyPattern);
					break;
				}
			}
			// With no matching pattern nothing is written, so the next read misses again.
			if(initializer==null)
				return null;
			// The InitializeResult object itself is what gets serialized, cached and returned as
			// T.
			Object initialized = initializer.initialize(key);
			// Caching the marker makes later reads return null without calling the initializer
			// again.
			if (initialized == null) {
				jedisCluster.set(key, NULL_VALUE);
				return null;
			}
			jedisCluster.set(key, Functions.serialize(initialized));
			return (T)initialized;
		} else if (Arrays.equals(NULL_VALUE, value)) {
			return null;
		}
		return Functions.deserialize(clazz,value);
	}

	public void setConfig(JedisPoolConfig config) {
		this.config = config;
	}

	/**
	 * Replaces the map and the patterns; get() asks the patterns in the map's order.
	 */
	public void setInitializers(Map<KeyPattern, Initializer> initializers) {
		this.initializers = initializers;
		// The list is a snapshot of the keys; later changes to the map's key set do not reach it.
		this.keyPatterns = new ArrayList<>(initializers.keySet());
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public void setMaxRedirections(Integer maxRedirections) {
		this.maxRedirections = maxRedirections;
	}

	public void setAddressList(Set<String> addressList) {
		this.addressList = addressList;
	}

	@Override
	public JedisCluster getObject() throws Exception {
		return jedisCluster;
	}

	@Override
	public Class<?> getObjectType() {
		// Before afterPropertiesSet has run, reports the declared JedisCluster class.
		return (this.jedisCluster != null? this.jedisCluster.getClass(): JedisCluster.class);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	private Set<HostAndPort> parseHostAndPort() throws Exception {
        Set<HostAndPort> haps = new HashSet<>();
	    // A null or empty address set yields an empty set of nodes.
	    if(addressList!=null&&addressList.size()>0){
			for (String address:addressList){
				if(StringUtils.isNotEmpty(address))
					address=address.trim();
				if(StringUtils.isNotEmpty(address)){
					String addr=null;
					Integer port=null;
					int index=address.indexOf(":");
					// A bare host uses the Redis default port, so host-a gives host-a:6379 and
					// host-a:7000 gives port 7000.
					if(index==-1){
						addr=address;
						port=Protocol.DEFAULT_PORT;
					}else {
						String[] parts=address.split(":");
						addr=parts[0];
						// A non-numeric port throws NumberFormatException, which propagates out of
						// afterPropertiesSet.
						port=Integer.parseInt(parts[1]);
					}
					HostAndPort hap=new HostAndPort(addr,port);
					// Equal host and port pairs collapse into one entry in the set.
					haps.add(hap);
				}
			}
		}
		return haps;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Set<HostAndPort> haps=parseHostAndPort();
		// All setters must run before this call; until then getObject returns null.
		this.jedisCluster = new JedisCluster(haps, timeout,maxRedirections,config);
	}
}
