/*
 * Setter hook for injecting the strategy that generates session ids.
 */
package cn.com.telmezo.commons.security.session.manager;

/**
 * 设置生成sessionId的策略。
 *
 */
public interface SessionIdGeneratorAware {
    
    public void setSessionIdGenerator(ISessionIdGenerator generator);
}
