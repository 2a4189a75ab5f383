package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpServletRequest;

/**
 * 从请求中获取token
 *
 */
public interface IRequestTokenGetter extends TokenSessionManagerAware{
	/**以cookies方式获取token**/
	public static final String TRANSFER_WAY_COOKIES = "cookies";
	/**以header方式获取token**/
	public static final String TRANSFER_WAY_HEADER  = "header";
	/**以parameter方式获取token**/
	public static final String TRANSFER_WAY_PARAMETER = "parameter";
	
	/**
	 * 从请求中获取token
	 * @param request 当前请求
	 * @return token
	 */
	public String getToken(HttpServletRequest request);
}
