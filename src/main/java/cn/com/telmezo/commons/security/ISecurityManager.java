/*
 * Contract for reading the session id, checking login state, and logging out.
 */
package cn.com.telmezo.commons.security;

/**
 * 安全管理器接口
 */
public interface ISecurityManager {
    // 获取sessionId
    public String getSessionId();
    // 判断当前request、thread是否处于已登录状态
    public boolean isLogin()throws Exception;

    public void logout() throws Exception;
}
