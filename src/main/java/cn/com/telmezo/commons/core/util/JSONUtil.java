/*
 * Parses loosely written boolean text into true or false, returning false for empty input and
 * accepting word, single-letter and digit forms.
 */
package cn.com.telmezo.commons.core.util;

public class JSONUtil {
	/**
	 * 解析为boolean类型。
	 * @param string 要解析的字符串。
	 * @return 返回解析后的boolean值，空字符串为false。
	 */
	public static boolean toBoolean(String string) {
		if (StringUtils.isEmpty(string)) {
			return false;
		}
		// Words and letters compare case-insensitively, while 1 and 0 must match exactly; any
		// other text, such as 2 or on, throws IllegalArgumentException.
		if ("true".equalsIgnoreCase(string)) {
			return true;
		} else if ("false".equalsIgnoreCase(string)) {
			return false;
		} else if ("1".equals(string)) {
			return true;
		} else if ("0".equals(string)) {
			return false;
		} else if ("T".equalsIgnoreCase(string)) {
			return true;
		} else if ("F".equalsIgnoreCase(string)) {
			return false;
		} else if ("Y".equalsIgnoreCase(string)) {
			return true;
		} else if ("N".equalsIgnoreCase(string)) {
			return false;
		} else if ("YES".equalsIgnoreCase(string)) {
			return true;
		} else if ("NO".equalsIgnoreCase(string)) {
			return false;
		} else {
			throw new IllegalArgumentException("不支持将" + string + "转成boolean类型。");
		}
	}
}
