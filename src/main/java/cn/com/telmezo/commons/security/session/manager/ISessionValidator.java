package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpSession;

/**
 * session的验证策略
 *
 */
public interface ISessionValidator {
	/**
	 * 验证session是否有效
	 * @param session 待验证的session
	 * @param expectedSessionId 原始sessionId
	 * @param timeout 超时时间
	 * @return 是否有效
	 */
	public boolean validate(HttpSession session, String expectedSessionId, int timeout);
}
