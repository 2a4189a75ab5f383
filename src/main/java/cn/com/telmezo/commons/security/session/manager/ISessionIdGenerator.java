package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpServletRequest;

/**
 * 生成sessionId的策略接口
 */
public interface ISessionIdGenerator {
    // 生成sessionId
    public String generate(HttpServletRequest request);
}
