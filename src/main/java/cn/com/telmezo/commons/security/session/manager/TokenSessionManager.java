/*
 * Finds a request's session by the token the token getter reads from it, in an ISessionStore when
 * sessionNeedStore is set and in an in-memory expiring map otherwise. With create and no match, an
 * id from the generator is AES-encrypted into a token that becomes both the new TokenSession's id
 * and its storage key. Validation and getOriginalSessionId decrypt that id back. A token getter,
 * an id generator and, in store mode, a session store must be set first.
 */
package cn.com.telmezo.commons.security.session.manager;

import cn.com.telmezo.commons.core.TimeStampConcurrentHashMap;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.security.session.TokenSession;
import cn.com.telmezo.commons.util.AES;

import javax.servlet.http.HttpSession;

/**
 * 基于token的SessionManager，可以配置sessionIdGenerator策略。
 */
public class TokenSessionManager extends RequestSessionManager {

    /**
     * In-memory token-to-session map, used when sessionNeedStore is false. Arguments: initial
     * capacity 500, load factor 0.75, concurrency level 1000. Each session is kept tokenTimeout
     * minutes from its creation; expired ones are swept out when sessions are created.
     */
    protected final TimeStampConcurrentHashMap<String, HttpSession> tokenSessionMap = new TimeStampConcurrentHashMap<>(500, 0.75F, 1000);

    /**
     * 上次清除过期session的时间
     */
    private volatile long lastSweepTime = System.currentTimeMillis();

    protected IRequestTokenGetter tokenGetter;

    /**
     * Minutes; the default 525600 is 365 days, or 31536000 once multiplied by 60 for the map.
     */
    private int tokenTimeout = 525600;

    protected ISessionStore sessionStore;

    /**
     * False keeps sessions only in tokenSessionMap; true routes lookup, storing and removal
     * through sessionStore.
     */
    protected boolean sessionNeedStore = false;

    public void setTokenTimeout(int tokenTimeout) {
        this.tokenTimeout = tokenTimeout;
    }
    
    public void setTokenGetter(IRequestTokenGetter tokenGetter) {
        this.tokenGetter = tokenGetter;
        // Registers this manager with the getter; a null argument fails here with
        // NullPointerException.
        tokenGetter.setTokenSessionManager(this);
    }

    public void setSessionNeedStore(boolean sessionNeedStore) {
        this.sessionNeedStore = sessionNeedStore;
    }

    public void setSessionStore(ISessionStore sessionStore) {
        this.sessionStore = sessionStore;
        sessionStore.setTokenSessionManager(this);
    }

    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    @Override
    public HttpSession getSession(boolean create) {
        // Needs the token getter set; the request comes from this thread's binding.
        String token = tokenGetter.getToken(getRequest());
        if (StringUtils.isNotEmpty(token)) {
            HttpSession session = null;
            if (sessionNeedStore) {
                session = sessionStore.getSession(token);
            } else {
                session = tokenSessionMap.get(token);
            }
            // A known token wins even when create is true, so an existing session is never
            // replaced.
            if (session != null) {
                return session;
            }
        }
        if (create) {
            if (sessionIdGenerator == null) {
                throw new SystemException("TokenSessionManager必须设置sessionIdGenerator才能生成token。");
            }
            String sessionId = sessionIdGenerator.generate(getRequest());
            if (StringUtils.isEmpty(sessionId)) {
                throw new SystemException("TokenSessionManager调用sessionIdGenerator生成的sessionId不能为空。");
            }
            // The encrypted id, not the raw one, becomes the session id and storage key, so a
            // request carrying this token finds the session.
            token = AES.encrypt(sessionId, AES_ENCRYPT_PRIVATE_KEY);
            HttpSession session = createSession(token);
            if (sessionNeedStore) {
                sessionStore.storeSession(token, session, null, null);
            } else {
                // 每分钟至多清除一次过期的session，get()移除过期的key
                if (System.currentTimeMillis() - lastSweepTime > 60000L) {
                    lastSweepTime = System.currentTimeMillis();
                    tokenSessionMap.keySet().forEach(tokenSessionMap::get);
                }
                // Computed in long so tokenTimeout * 60 cannot overflow int, then clamped to
                // Integer.MAX_VALUE.
                tokenSessionMap.put(token, session, (int) Math.min(tokenTimeout * 60L, Integer.MAX_VALUE));
            }
            return session;
        }
        return null;
    }
    // token加密key，获取时解密
    private static final String AES_ENCRYPT_PRIVATE_KEY = "AES_KEY_PLACEHOLDER";

    @Override
    public boolean isValidSession() {
        HttpSession session = getSession(false);
        if (session == null) {
            return false;
        }
        // The id is the encrypted token; it is decrypted below so the validator gets the generated
        // id.
        String token = session.getId();
        if (StringUtils.isEmpty(token)) {
            return false;
        } else {
            if (sessionValidator == null) {
                throw new SystemException("TokenSessionManager的sessionValidator不能为空");
            }
            return sessionValidator.validate(session, AES.decrypt(token, AES_ENCRYPT_PRIVATE_KEY), tokenTimeout);
        }
    }

    protected HttpSession createSession(String sessionId) {
        TokenSession session = new TokenSession();
        session.setId(sessionId);
        return session;
    }

    @Override
    public void logout() {
        HttpSession session = getSession(false);
        if (session == null) {
            return;
        }
        // Invalidates first, then drops the mapping from the store in store mode and from the
        // in-memory map in either mode.
        session.invalidate();
        // 移除映射session
        if (sessionNeedStore) {
            sessionStore.removeSession(session.getId());
        }
        tokenSessionMap.remove(session.getId());
    }
    
    /**
     * 获取解密后的原始sessionId
     * @return 原始sessionId
     */
    public String getOriginalSessionId() {
        // getSession() creates a session when none is found, so this returns the generated id of a
        // fresh session rather than null.
        HttpSession session = getSession();
        return AES.decrypt(session.getId(), AES_ENCRYPT_PRIVATE_KEY);
    }
}
