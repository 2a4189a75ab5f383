/*
 * Serves HttpSessions to code running outside any HTTP request, separately on each thread: a
 * thread-local level counter picks the current NonRequestSession out of a thread-local map keyed
 * by level. Sessions are never created here, and getSessionId and isValidSession always throw.
 */
package cn.com.telmezo.commons.security.session.manager;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.security.session.NonRequestSession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 处于非request范围内的sessionManager。<br>
 * 主要针对thread进行session的自定义管理，不同thread之间不能使用。
 */
public class NonRequestSessionManager implements ISessionManager {

    /**
     * Nesting depth on this thread; the initial 0 means no non-request context, which
     * isNonRequestUser reports as false.
     */
    protected final ThreadLocal<Integer> nonRequestInvokeLevelThreadLocal = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    protected final ThreadLocal<Map<Integer, NonRequestSession>> nonRequestSessionThreadLocal = new ThreadLocal<Map<Integer, NonRequestSession>>() {
        @Override
        protected Map<Integer, NonRequestSession> initialValue() {
            return new HashMap<Integer, NonRequestSession>();
        }
    };

    private static final ThreadLocal<Map<NonRequestSession, HttpSession>> nonRequestParentSessionThreadLocal = new ThreadLocal<Map<NonRequestSession, HttpSession>>() {
        @Override
        protected Map<NonRequestSession, HttpSession> initialValue() {
            return new HashMap<NonRequestSession, HttpSession>();
        }
    };

    @Override
    public HttpSession getSession() {
        return getSession(false);
    }

    @Override
    public HttpSession getSession(boolean create) {
        // Any create request throws, so getSession() passes false.
        if (create) {
            throw new SystemException("NonRequestSessionManager必定不会自动创建session");
        }
        // A session must already be registered under the current level; otherwise the lookup
        // yields null and the call throws, as it does at level 0 with the initial empty map.
        HttpSession session = nonRequestSessionThreadLocal.get().get(nonRequestInvokeLevelThreadLocal.get());
        if (session == null) {
            throw new SystemException("未正确使用NonRequestSessionManager");
        }
        return session;
    }

    @Override
    public String getSessionId() {
        throw new SystemException("NonRequestSessionManager不支持getSessionId()方法");
    }

    @Override
    public boolean isValidSession() {
        throw new SystemException("NonRequestSessionManager不支持isValidSession()方法");
    }

    public boolean isNonRequestUser() {
        return nonRequestInvokeLevelThreadLocal.get() > 0;
    }

}
