package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpSession;

/**
 * session管理配置
 *
 */
public interface ISessionManager {
    
	/**
	 * 获取SessionId
	 * @return SessionId
	 */
	public String getSessionId();
	
	/**
	 * 获取session
	 * @return session
	 */
	public HttpSession getSession();
	
	/**
	 * 获取Session
	 * @param create 如果session不存在，则是否创建一个新的
	 * @return session
	 */
	public HttpSession getSession(boolean create);
	
	/**
	 * 判断session是否有效<br>
	 * 如果是RequestSessionManager则需要验证session是否存在；如果是TokenSessionManager则不但要验证session是否存在，还要验证token是否正确。
	 */
	public boolean isValidSession();
	
}
