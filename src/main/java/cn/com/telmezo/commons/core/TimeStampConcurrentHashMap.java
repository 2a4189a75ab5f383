/*
 * Map whose entries expire: each value is wrapped with an expiry Date in a ConcurrentHashMap, and
 * expiry is checked only when get reads a key. An expired key is removed and read as null, unless
 * a timeout handler exists, in which case the handler rebuilds the value and it is stored again
 * with a fresh timeout. Default timeouts are kept in milliseconds but converted back to seconds
 * when an entry is stamped. Other views and counts (size, containsKey, keySet, values, entrySet)
 * do not filter out expired entries.
 */
package cn.com.telmezo.commons.core;

import cn.com.telmezo.commons.core.util.DateUtils;
import cn.com.telmezo.commons.exception.SystemException;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>带有时间戳的Map;
 * 继承了{@link AbstractMap}，将{@link #put(Object,Object)},{@link #get(Object)}
 * 等api进行了覆盖，支持给放入的Key值添加有效期，过期访问时默认移除该Key并返回null;
 * <p>可以通过{@link #setDefaultTimeOutHandler(TimeOutHandler)}设置默认的过期处理方式,
 * 设置后过期的Key不会被置空;
 * 
 * <p/>
 * @param <K>
 *            Key
 * @param <V>
 *            值
 */
public class TimeStampConcurrentHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {

	/**
	 * DEFAULT_CACHE_TIMEOUT is in milliseconds: 1800000 ms gives entries an 1800-second lifetime.
	 */
	public final static int DEFAULT_INITIAL_CAPACITY = 16, DEFAULT_CACHE_TIMEOUT = 1800000;

	public final static float DEFAULT_LOAD_FACTOR = 0.75F;

	public final static int DEFAULT_CONCURRENCY_LEVEL = 16;

	private final ConcurrentHashMap<K, TimeStampValue<V>> valueMap;

	/**
	 * Per-key handler, checked by get before defaultTimeOutHandler.
	 */
	private final ConcurrentHashMap<K, TimeOutHandler<V>> timeOutHandlerMap;

	/**
	 * Per-key timeout in milliseconds, checked by get before defaultTimeOut.
	 */
	private final ConcurrentHashMap<K, Integer> timeOutMap;

	private volatile int defaultTimeOut = DEFAULT_CACHE_TIMEOUT;

	private volatile TimeOutHandler<V> defaultTimeOutHandler = null;

	public TimeStampConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
		valueMap = new ConcurrentHashMap<K, TimeStampValue<V>>(initialCapacity, loadFactor, concurrencyLevel);
		timeOutHandlerMap = new ConcurrentHashMap<K, TimeOutHandler<V>>();
		timeOutMap = new ConcurrentHashMap<K, Integer>();
	}

	public TimeStampConcurrentHashMap(int initialCapacity, float loadFactor) {
		this(initialCapacity, loadFactor, DEFAULT_CONCURRENCY_LEVEL);
	}

	public TimeStampConcurrentHashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL);
	}

	public TimeStampConcurrentHashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL);
	}

	public TimeStampConcurrentHashMap(Map<? extends K, ? extends V> m) {
		// Sizes the table so m fits under the load factor: 30 entries give 30/0.75+1 = 41, while 6
		// entries give 9 and are raised to the minimum of 16.
		this(Math.max((int) (m.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR,
				DEFAULT_CONCURRENCY_LEVEL);
		putAll(m);
	}

	/**
	 * 设置默认的有效期（秒）
	 */
	public TimeStampConcurrentHashMap<K, V> setDefaultTimeOut(int second) {
		if (second <= 0) {
			throw new SystemException("超时时间必须大于0");
		} else {
			// Stored in milliseconds; setDefaultTimeOut(60) keeps 60000, and put later passes
			// 60000/1000 = 60 seconds to the entry.
			this.defaultTimeOut = second * 1000;
		}
		return this;
	}

	/**
	 * 设置默认的过期处理方式，设置后过期的key<strong>将不会置空</strong>
	 */
	public TimeStampConcurrentHashMap<K, V> setDefaultTimeOutHandler(TimeOutHandler<V> defaultTimeOutHandler) {
		this.defaultTimeOutHandler = defaultTimeOutHandler;
		return this;
	}

	@Override
	public int size() {
		return valueMap.size();
	}

	@Override
	public boolean isEmpty() {
		return valueMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return valueMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		for (TimeStampValue<V> timeStampValue : valueMap.values()) {
			if (value == null ? timeStampValue.value == null : value.equals(timeStampValue.value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 若key已经过期且没有自定义处理方式，则移除该key，取结果为null；
	 */
	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		TimeStampValue<V> timeStampValue = valueMap.get(key);

		if (timeStampValue != null) {
			// 过期
			if (timeStampValue.timeStamp.before(new Date())) {
				TimeOutHandler<V> timeOutHandler = this.timeOutHandlerMap.get(key);
				if (timeOutHandler == null && defaultTimeOutHandler != null) {
					timeOutHandler = this.defaultTimeOutHandler;
				}
				// 说明即没有自定义处理方式；
				if (timeOutHandler == null) {
					valueMap.remove(key);
					return null;
				} else {
					Integer timeOut = this.timeOutMap.get(key);
					if (timeOut == null) {
						timeOut = this.defaultTimeOut;
					}

					// 自定义返回值,按有效期重新放入
					V value = timeOutHandler.restoreValue(key);
					// The restored value replaces the expired one with a new stamp; the cast to K
					// is unchecked, and the key was already found in valueMap.
					valueMap.put((K) key, new TimeStampValue<V>(value).setTimeOut(timeOut / 1000));
					return value;
				}

			} else {
				return timeStampValue.value;
			}
		}
		return null;
	}

	/**
	 * 使用默认的时间戳
	 */
	@Override
	public V put(K key, V value) {
		// Every plain put stamps with the current default, replacing any earlier timeout the key
		// had.
		TimeStampValue<V> old = valueMap.put(key, new TimeStampValue<V>(value).setTimeOut(this.defaultTimeOut / 1000));
		return old == null ? null : old.value;
	}

	/**
	 * 设置自定义的时间戳（秒）
	 */
	public V put(K key, V value, int second) {
		if (second <= 0) {
			throw new SystemException("超时时间必须大于0");
		}
		TimeStampValue<V> old = valueMap.put(key, new TimeStampValue<V>(value).setTimeOut(second));
		return old == null ? null : old.value;
	}

	@Override
	public V remove(Object key) {
		TimeStampValue<V> old = valueMap.remove(key);
		return old == null ? null : old.value;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// A null or empty map is ignored; other entries get the default timeout, as with put.
		if (m != null && m.size() > 0) {
			for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
				valueMap.put(entry.getKey(), new TimeStampValue<V>(entry.getValue()).setTimeOut(this.defaultTimeOut / 1000));
			}
		}
	}

	@Override
	public void clear() {
		valueMap.clear();
	}

	@Override
	public Set<K> keySet() {
		// Returns the backing key set directly, so removing from it removes entries; values and
		// entrySet, by contrast, return copies.
		return valueMap.keySet();
	}

	@Override
	public Collection<V> values() {
		Collection<V> values = new ArrayList<V>();
		for (TimeStampValue<V> timeStampValue : valueMap.values()) {
			values.add(timeStampValue.value);
		}
		return values;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		Set<java.util.Map.Entry<K, V>> set = new LinkedHashSet<java.util.Map.Entry<K, V>>();
		for (Map.Entry<K, TimeStampValue<V>> entry : valueMap.entrySet()) {
			set.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), entry.getValue().value));
		}
		return set;
	}

	private static class TimeStampValue<V> implements Serializable {

		private static final long serialVersionUID = 1L;

		V value = null;

		Date timeStamp;

		public TimeStampValue(V value) {
			this.value = value;
		}

		public TimeStampValue<V> setTimeOut(int second) {
			// get treats this Date as the expiry instant, computed from now and the given seconds.
			timeStamp = DateUtils.prevDay(Calendar.SECOND, second, new Date());
			return this;
		}

	}

	public interface TimeOutHandler<V> {
		/**
		 * Called by get with the expired key; whatever it returns, null included, is stored again
		 * and returned.
		 */
		public V restoreValue(Object key);
	}

}
