/*
 * Serializable holder of named parameters backed by a HashMap, built by chaining add calls or
 * started with the static put factories. Adding a key that is already present replaces its value,
 * and null or empty maps and pairs are ignored.
 */
package cn.com.telmezo.commons.hibernate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 参数键值对封装对象
 * @ClassName: ParamPair
 */
public class ParamPair implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String, Object> map = new HashMap<>(8);
	
	public ParamPair() {
	}

	public ParamPair(String key, Object value) {
		map.put(key, value);
	}
	
	public ParamPair(Map<String, Object> pairs) {
		if (pairs != null && pairs.size() > 0) {
			map.putAll(pairs);
		}
	}
	
	/**
	 * Returns this for chaining, so ParamPair.put("a", 1).add("b", 2) holds two entries.
	 */
	public ParamPair add(String key, Object value) {
		map.put(key, value);
		return this;
	}
	
	public ParamPair add(Map<String, Object> pairs) {
		if (pairs != null && pairs.size() > 0) {
			map.putAll(pairs);
		}
		return this;
	}
	
	public ParamPair add(ParamPair paramPair) {
		if (paramPair != null && paramPair.map.size() > 0) {
			map.putAll(paramPair.map);
		}
		return this;
	}
	
	public static ParamPair put(String key, Object value) {
		return new ParamPair(key, value);
	}
	
	public static ParamPair put(Map<String, Object> pairs) {
		return new ParamPair(pairs);
	}
	
	public int size() {
		return map.size();
	}
	
	public Set<String> keySet() {
		// The key set is the HashMap's live view, so removing from it also removes entries from
		// this pair.
		return map.keySet();
	}

	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
