/*
 * Reads the session token from the current request by name, from a cookie, a header or a request
 * parameter as chosen by transferWay; the defaults are the name token and cookie transfer. The
 * setter rejects any other transfer way, and getToken returns null when the token is absent.
 */
package cn.com.telmezo.commons.security.session.manager;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 将request中的token取出来。
 *
 */
public class RequestTokenGetterImpl implements IRequestTokenGetter {

    private String tokenName = "token";

    private String transferWay = IRequestTokenGetter.TRANSFER_WAY_COOKIES;
    
    private TokenSessionManager manager;

    @Override
    public void setTokenSessionManager(TokenSessionManager manager) {
        this.manager = manager;
    }

    /**
     * 设置token的名称，为空时保持原值。
     * 
     * @param tokenName token的名称
     */
    public void setTokenName(String tokenName) {
        if (StringUtils.isNotEmpty(tokenName)) {
            this.tokenName = tokenName;
        }
    }

    /**
     * token传输方式
     * 
     * @param transferWay cookies、header或parameter
     */
    public void setTransferWay(String transferWay) {
        // Any other string, including null, is refused, since equals on a constant with null gives
        // false.
        if (!IRequestTokenGetter.TRANSFER_WAY_COOKIES.equals(transferWay)
                && !IRequestTokenGetter.TRANSFER_WAY_HEADER.equals(transferWay)
                && !IRequestTokenGetter.TRANSFER_WAY_PARAMETER.equals(transferWay)) {
            throw new SystemException("token传输方式必须为以下之一：" + IRequestTokenGetter.TRANSFER_WAY_COOKIES + ", " + IRequestTokenGetter.TRANSFER_WAY_HEADER + ", "
                    + IRequestTokenGetter.TRANSFER_WAY_PARAMETER);
        }
        this.transferWay = transferWay;
    }

    @Override
    public String getToken(HttpServletRequest request) {
        String token = null;
        // Scans cookies in order and takes the first whose name matches, so with cookies token=abc
        // then token=xyz the result is abc; no cookies at all yields null.
        if (IRequestTokenGetter.TRANSFER_WAY_COOKIES.equals(transferWay)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null && cookies.length > 0) {
                for (Cookie cookie : cookies) {
                    if (tokenName.equals(cookie.getName())) {
                        token = cookie.getValue();
                        break;
                    }
                }
            }
        } else if (IRequestTokenGetter.TRANSFER_WAY_HEADER.equals(transferWay)) {
            // Header and parameter lookups return null when the name is absent.
            token = request.getHeader(tokenName);
        } else if (IRequestTokenGetter.TRANSFER_WAY_PARAMETER.equals(transferWay)) {
            token = request.getParameter(tokenName);
        } else {
            // Only reached by a transferWay outside the three constants.
            throw new SystemException("未支持的token传输类型");
        }
        return token;
    }

}
