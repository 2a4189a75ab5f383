/*
 * Keeps sessions in Redis through RedisClusterManager under keys built as storeKeyPrev followed by
 * the session key, so store, lookup and delete for one token hit the same entry.
 */
package cn.com.telmezo.commons.security.session.manager;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.redis.RedisClusterManager;

import javax.servlet.http.HttpSession;

/**
 * 基于redis的session存储，通过RedisClusterManager以storeKeyPrev加token为key存取序列化的session。
 */
public class RedisSessionStore implements ISessionStore {
    
    /**
     * Set before use; left null, concatenation gives keys starting with the text null.
     */
    private String storeKeyPrev;

    public void setStoreKeyPrev(String storeKeyPrev) {
        this.storeKeyPrev = storeKeyPrev;
    }

    @Override
    public void setTokenSessionManager(TokenSessionManager manager) {
    }

    /**
     * Returns null when Redis holds no session for the token, so TokenSessionManager falls through
     * to creating a session when create is true.
     */
    @Override
    public HttpSession getSession(String sessionKey) {
        return RedisClusterManager.get().get(HttpSession.class, storeKeyPrev + sessionKey);
    }

    @Override
    public void storeSession(String sessionKey, HttpSession session, String key, String value) {
        // Only the key and session are used; TokenSessionManager passes null for the other two
        // arguments.
        RedisClusterManager.get().set(storeKeyPrev + sessionKey, session);
    }

    @Override
    public HttpSession removeSession(String sessionKey) {
        // Read before deleting so the removed session, or null if none, can be returned; a failed
        // delete is rethrown as SystemException.
        HttpSession session = getSession(sessionKey);
        try {
            RedisClusterManager.get().getObject().del(storeKeyPrev + sessionKey);
        } catch (Exception e) {
            throw new SystemException("删除session失败", e);
        }
        return session;
    }

}
