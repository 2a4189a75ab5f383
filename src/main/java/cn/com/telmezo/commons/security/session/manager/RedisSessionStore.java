package cn.com.telmezo.commons.security.session.manager;

import javax.servlet.http.HttpSession;

/**
 * 基于redis的session存储
 */
public class RedisSessionStore implements ISessionStore {
    
    private String storeKeyPrev;

    /**
     * The value is stored as given, including null or empty.
     */
    public void setStoreKeyPrev(String storeKeyPrev) {
        this.storeKeyPrev = storeKeyPrev;
    }

    @Override
    public void setTokenSessionManager(TokenSessionManager manager) {
    }

    /**
     * Always returns null, so TokenSessionManager falls through to creating a session when create
     * is true.
     */
    @Override
    public HttpSession getSession(String sessionKey) {
        return null;
    }

    @Override
    public void storeSession(String sessionKey, HttpSession session, String key, String value) {
        
    }

    @Override
    public HttpSession removeSession(String sessionKey) {
        return null;
    }

}
