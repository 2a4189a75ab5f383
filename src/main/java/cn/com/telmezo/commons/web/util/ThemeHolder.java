/*
 * Keeps a theme name per thread in a ThreadLocal. get falls back to "default" when none is set or
 * it is empty, and remove clears the thread's value.
 */
package cn.com.telmezo.commons.web.util;

import cn.com.telmezo.commons.core.util.StringUtils;

public class ThemeHolder {
	private final static ThreadLocal<String> themeThreadLocal = new ThreadLocal<>();
	
	public static String get() {
		String theme = themeThreadLocal.get();
		return (StringUtils.isEmpty(theme)) ? "default" : theme;
	}
	
	public static void set(String theme) {
		themeThreadLocal.set(theme);
	}
	
	public static void remove() {
		themeThreadLocal.remove();
	}
}
