/*
 * A NonRequestSession whose id is assigned from outside through setId, so the token can serve as
 * the session id.
 */
package cn.com.telmezo.commons.security.session;

/**
 * TokenSessionManager创建的session，id为token；可序列化，可存入redis。
 */
public class TokenSession extends NonRequestSession {

    private static final long serialVersionUID = 1L;

    public void setId(String id) {
        this.id = id;
    }

}
