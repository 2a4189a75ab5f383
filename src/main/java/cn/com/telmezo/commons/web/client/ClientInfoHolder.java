/*
 * Returns the ClientInfo of the request Spring bound to the current thread. It is built on first
 * use and cached in a request attribute, so later calls in the same request reuse one instance.
 */
package cn.com.telmezo.commons.web.client;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程请求的客户端信息,取自Spring绑定到线程的请求(RequestContextListener或DispatcherServlet),没有请求时为null
 */
public class ClientInfoHolder {

	private static final String CLIENT_INFO_ATTRIBUTE = ClientInfoHolder.class.getName();

	public static ClientInfo get() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Also covers a thread with no bound request, where getRequestAttributes returns null and
		// instanceof is false.
		if (!(attributes instanceof ServletRequestAttributes)) {
			return null;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
		// The class name as attribute key keeps the cached object from clashing with other request
		// attributes.
		ClientInfo clientInfo = (ClientInfo) request.getAttribute(CLIENT_INFO_ATTRIBUTE);
		if (clientInfo == null) {
			clientInfo = new ClientInfo(request);
			request.setAttribute(CLIENT_INFO_ATTRIBUTE, clientInfo);
		}
		return clientInfo;
	}
}
