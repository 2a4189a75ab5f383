package cn.com.telmezo.commons.security.session.manager;

/**
 * 基于request范围的SessionManager接口，通过这个接口去获取session管理器获取session信息。
 *
 */
public interface RequestSessionManagerAware {
    // 设置RequestSessionManager
    public void setRequestSessionManager(RequestSessionManager requestSessionManager);
}
