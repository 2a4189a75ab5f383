/*
 * Login check that LoginSpringFilter runs on non-ignored URIs; since validate returns nothing,
 * throwing is the only way to reject, and it stops the chain before the handler.
 */
package cn.com.telmezo.commons.web.filter.inter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 校验用户是否登录,不要用此类解决登录界面的跳转<br/>
 * 此类只是验证是否登录,跳转等功能可以在servlet中处理,比如web.xml中的错误界面的跳转等.
 * 
 *
 */
public interface ValidateLoginAware {

    public void validate(HttpServletRequest request, HttpServletResponse response) throws Exception;
    
}
