/*
 * Setter hook by which a NonRequestSessionManager is handed to an implementing component.
 */
package cn.com.telmezo.commons.security.session.manager;

public interface NonRequestSessionManagerAware {
    void setNonRequestSessionManager(NonRequestSessionManager sessionManager);
}
