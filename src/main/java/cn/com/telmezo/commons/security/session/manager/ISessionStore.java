/*
 * Storage strategy mapping a session key to an HttpSession for store, lookup and removal;
 * TokenSessionManager hands itself over through TokenSessionManagerAware when configured.
 */
package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpSession;

/**
 * session的存储策略接口
 */
public interface ISessionStore extends TokenSessionManagerAware{
	
	public HttpSession getSession(String sessionKey);
	
	public void storeSession(String sessionKey, HttpSession session, String key, String value);
	
	/**
	 * 删除session
	 * @param sessionKey session的key
	 * @return session
	 */
	public HttpSession removeSession(String sessionKey);

}
