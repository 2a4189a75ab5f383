package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes a token for a request; implementations get the TokenSessionManager through the Aware
 * setter.
 */
public interface IRequestTokenGenerator extends TokenSessionManagerAware{
	/**
	 * 生成token
	 * @param request 当前请求
	 * @return token
	 */
	public String create(HttpServletRequest request);

}
