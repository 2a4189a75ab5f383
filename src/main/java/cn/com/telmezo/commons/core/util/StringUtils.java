/*
 * Null-tolerant string helpers for emptiness checks, trimming and comma splitting.
 */
package cn.com.telmezo.commons.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * 按逗号拆分并去掉每段的首尾空白,空字符串得到空列表
	 */
	public static List<String> split(String str) {
		List<String> list = new ArrayList<>();
		if (isEmpty(str)) {
			return list;
		}
		// String.split drops trailing empty pieces, so "a, b," yields [a, b], while " , a" yields
		// ["", "a"], and an all-blank string yields one empty element.
		for (String s : str.split(",")) {
			list.add(s.trim());
		}
		return list;
	}
}
