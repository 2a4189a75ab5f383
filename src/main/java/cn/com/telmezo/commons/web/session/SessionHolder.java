/*
 * Process-wide map from session id to live HttpSession, kept current by SessionListener so that
 * code holding only an id can reach the session. The single instance comes from get(), and the map
 * is concurrent because container callbacks and lookups arrive on different threads.
 */
package cn.com.telmezo.commons.web.session;

import cn.com.telmezo.commons.core.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class SessionHolder {

    /**
     * 全局唯一实例,保存所有会话信息
     */
    private static final SessionHolder HOLDER = new SessionHolder();

    private Map<String, HttpSession> sessionMap = new ConcurrentHashMap<String, HttpSession>(500,0.9f, 1000);

    /**
     * 获取实例
     * 
     * @return
     */
    public static SessionHolder get() {
        return HOLDER;
    }

    public void addSession(HttpSession session) {
        if (session == null) {
            return;
        }
        sessionMap.put(session.getId(), session);
    }

    public void removeSession(HttpSession session) {
        if (session == null) {
            return;
        }
        sessionMap.remove(session.getId());
    }

    public HttpSession getSession(String sessionId) {
        // This guards against ConcurrentHashMap.get(null), which throws; ids that are unknown or
        // already destroyed also yield null.
        if (StringUtils.isEmpty(sessionId)) {
            return null;
        }
        return sessionMap.get(sessionId);
    }

}
