/*
 * Resolves sessions through the HttpServletRequest bound to the current thread. Callers bind it
 * with setHttpServletRequest before any session call and clear it with removeHttpServletRequest
 * afterwards. The id generator and validator are stored but not used by this class itself.
 */
package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 基于request的SessionManager,通过request范围的ThreadLocal来获取session信息。
 */
public class RequestSessionManager implements IRequestSessionManager {

    /**
     * Per-instance thread-local; until setHttpServletRequest runs on the current thread it holds
     * null, and getSession then fails with NullPointerException.
     */
    protected final ThreadLocal<HttpServletRequest> httpServletRequestThreadLocal = new ThreadLocal<HttpServletRequest>();

    protected ISessionIdGenerator sessionIdGenerator;
    
    protected ISessionValidator sessionValidator;

    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    @Override
    public HttpSession getSession(boolean create) {
        return httpServletRequestThreadLocal.get().getSession(create);
    }

    @Override
    public void setHttpServletRequest(HttpServletRequest request) {
        this.httpServletRequestThreadLocal.set(request);
    }

    @Override
    public void removeHttpServletRequest() {
        // Clears the binding so a pooled thread does not keep a finished request.
        this.httpServletRequestThreadLocal.remove();
    }

    @Override
    public String getSessionId() {
        // Uses getSession(), which creates a session when none exists.
        return getSession().getId();
    }

    @Override
    public HttpServletRequest getRequest() {
        return httpServletRequestThreadLocal.get();
    }

    @Override
    public void setSessionIdGenerator(ISessionIdGenerator generator) {
        this.sessionIdGenerator = generator;
    }

    @Override
    public void setSessionValidator(ISessionValidator sessionValidator) {
        this.sessionValidator = sessionValidator;
    }

    /**
     * 验证session是否有效。<br>
     * 与getSessionId()相比，getSessionId()直接获取session的id，返回sessionId但是没有去验证session是否过期或者是失效.<br>
     * 而这里则去验证session的有效性。
     */
    @Override
    public boolean isValidSession() {
        // Only checks that the container has a session; the validator is not consulted.
        return getSession(false) != null;
    }

    @Override
    public void logout() {
        HttpSession session = getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

}
