/*
 * Back-reference hook that TokenSessionManager calls from setTokenGetter and setSessionStore.
 */
package cn.com.telmezo.commons.security.session.manager;

/**
 * token类型的sessionManager
 *
 */
public interface TokenSessionManagerAware {
    
    void setTokenSessionManager(TokenSessionManager manager);
}
