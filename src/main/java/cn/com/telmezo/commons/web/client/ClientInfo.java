/*
 * Derives from a request its URI, Spring's resolved locale and the first path segment after the
 * context path, once at construction.
 */
package cn.com.telmezo.commons.web.client;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 当前请求的客户端信息:一级路径(上下文路径后的第一段,如"/admin")、语言和URI
 */
public class ClientInfo {

	private final String topLevelPath;

	private final Locale locale;

	private final String uri;

	public ClientInfo(HttpServletRequest request) {
		this.uri = request.getRequestURI();
		this.locale = RequestContextUtils.getLocale(request);
		// Example: context "/shop", URI "/shop/admin/users" gives "/admin/users"; Math.min keeps
		// substring in range when the context path is longer than the URI.
		String path = uri == null ? "" : uri.substring(Math.min(request.getContextPath().length(), uri.length()));
		int index = path.indexOf('/', 1);
		// "/admin/users" gives "/admin"; with no second slash the whole rest is kept, so "/" stays
		// "/" and "" stays "".
		this.topLevelPath = index == -1 ? path : path.substring(0, index);
	}

	public String getTopLevelPath() {
		return topLevelPath;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getUri() {
		return uri;
	}
}
