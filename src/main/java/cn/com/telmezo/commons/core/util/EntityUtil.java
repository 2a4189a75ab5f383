/*
 * Tests whether an entity key is set: Long and Integer keys count only when non-null and positive,
 * so 0 and negatives do not, and String keys count when StringUtils calls them non-empty.
 */
package cn.com.telmezo.commons.core.util;

public class EntityUtil {

	public static boolean isPrimaryKey(Long key) {
		return key != null && key > 0;
	}

	public static boolean isNotPrimaryKey(Long key) {
		return key == null || key < 1;
	}

	public static boolean isPrimaryKey(Integer key) {
		return key != null && key > 0;
	}

	public static boolean isNotPrimaryKey(Integer key) {
		return key == null || key < 1;
	}

	public static boolean isPrimaryKey(String key) {
		return StringUtils.isNotEmpty(key);
	}

	public static boolean isNotPrimaryKey(String key) {
		return StringUtils.isEmpty(key);
	}
}
