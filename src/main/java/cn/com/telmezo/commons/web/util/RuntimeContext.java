/*
 * Holds process-wide settings in static fields: the context path, the webapp root directory, the
 * version and the system code. Setters fill them in and getters read them from anywhere; the
 * fields are neither volatile nor synchronized. It also reports whether the JVM runs on Windows.
 */
package cn.com.telmezo.commons.web.util;

import cn.com.telmezo.commons.core.util.StringUtils;

public class RuntimeContext {
	
	/**
	 * 应用项目名称
	 */
	private static String contextPath = "";
	
	/**
	 * 应用部署的项目在服务器上的根目录（目录全名）
	 */
	private static String webappRootPath = "";
	
	/**
	 * 版本号
	 */
	private static String ver = "";

	/**
	 * 项目系统编码
	 */
	private static String systemCode = "";
	
	public static String getContextPath() {
		return contextPath;
	}
	
	public static void setContextPath(String contextPath) {
		// An empty value is stored as "", and the field also starts as "", so getContextPath never
		// returns null.
		if (StringUtils.isEmpty(contextPath)) 
			RuntimeContext.contextPath = "";
		else 
			RuntimeContext.contextPath = contextPath;
	}	
	
	public static String getWebappRootPath() {
		return webappRootPath;
	}

	public static void setWebappRootPath(String webappRootPath) {
		RuntimeContext.webappRootPath = webappRootPath;
	}

	public static String getVer() {
		// Falls back to "1.0.0" only when setVer was given null; the initial "" is returned as it
		// is.
		if (ver == null) {
			return "1.0.0";
		} else {
			return ver;
		}
	}

	public static void setVer(String ver) {
		RuntimeContext.ver = ver;
	}

	public static String getSystemCode() {
		return systemCode;
	}

	public static void setSystemCode(String systemCode) {
		RuntimeContext.systemCode = systemCode;
	}

	public static boolean isWindowsOS() {
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		// The match is a case-insensitive substring test, so an os.name of "Windows 10" gives
		// true.
		if (osName.toLowerCase().indexOf("windows") != -1) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}
}
