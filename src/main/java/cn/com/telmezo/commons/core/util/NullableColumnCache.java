package cn.com.telmezo.commons.core.util;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.validation.constraints.NotNull;

public abstract class NullableColumnCache {
	private static final Map<Class<?>, Map<String, Boolean>> nullableColumnMap = Collections.synchronizedMap(new HashMap<Class<?>, Map<String, Boolean>>());
	
	/**
	 * The per-class map is created under the class-wide lock, then filled under a lock on clazz so
	 * only one thread scans a given class.
	 */
	private static void init(Class<?> clazz) {
		Map<String, Boolean> map = nullableColumnMap.get(clazz);
		if (map == null) {
			synchronized (NullableColumnCache.class) {
				map = nullableColumnMap.get(clazz);
				if (map == null) {
					map = Collections.synchronizedMap(new HashMap<String, Boolean>());
					nullableColumnMap.put(clazz, map);
				}
			}
		}
		
		// An empty map means not yet scanned, so a class whose hierarchy declares no fields is
		// scanned again on every call. The scan fills a map of its own that is then put in at
		// once, so no other thread sees a part of it.
		if (map.size() == 0) {
			synchronized (clazz) {
				if (map.size() == 0) {
					Map<String, Boolean> scanned = new HashMap<String, Boolean>();
					interalInit(clazz, scanned);
					map.putAll(scanned);
				}
			}
		}
	}
	
	/**
	 * Superclasses are scanned first, so a subclass field with the same name overwrites its
	 * parent's entry.
	 */
	private static void interalInit(Class<?> clazz, Map<String, Boolean> map) {
		if (clazz.getSuperclass() != null) {
			interalInit(clazz.getSuperclass(), map);
		}
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			NotNull notNull = field.getAnnotation(NotNull.class);
			// @NotNull always makes a field non-nullable; otherwise @Column.nullable decides, and
			// a field with neither is nullable.
			boolean nullable = false;
			if (notNull == null) {
				if (column == null) {
					nullable = true;
				} else {
					nullable = column.nullable();
				}
			}
			map.put(field.getName(), nullable);
		}
	}
	
	/**
	 * Property names not found in the class are treated as nullable.
	 */
	public static boolean nullable(Class<?> clazz, String propertyName) {
		init(clazz);
		Map<String, Boolean> map = nullableColumnMap.get(clazz);
		if (map == null) {
			return true;
		}
		Boolean nullable = map.get(propertyName);
		return nullable == null?true:nullable;
	}
}
