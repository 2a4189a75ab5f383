package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpServletRequest;

/**
 * request级别的SessionManager的接口，根据每次request来创建/获取session。
 *
 */
public interface IRequestSessionManager extends ISessionManager, SessionIdGeneratorAware , SessionValidatorAware{
	
	/**
	 * 获取HttpServletRequest
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getRequest();
	
	/**
	 * 设置HttpServletRequest
	 */
	public void setHttpServletRequest(HttpServletRequest request);
	
	/**
	 * 移除HttpServletRequest
	 */
	public void removeHttpServletRequest();
	
	/**
	 * 注销
	 */
	public void logout();
	
}
