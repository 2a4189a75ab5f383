/*
 * Login-check filter in the Spring filter chain. doFilter cuts the request URI down to the part
 * after the context path and the client's top-level path. If that part fully matches an ignore
 * regex, the check is skipped; otherwise the injected ValidateLoginAware runs. Control then passes
 * to the next filter. A failed check surfaces as an exception from validate, so doFilter exits
 * before the chain is called.
 */
package cn.com.telmezo.commons.web.filter;

import cn.com.telmezo.commons.web.client.ClientInfoHolder;
import cn.com.telmezo.commons.web.filter.inter.ValidateLoginAware;
import cn.com.telmezo.commons.web.spring.servlet.filter.DefaultSpringFilter;
import cn.com.telmezo.commons.web.spring.servlet.filter.SpringFilterChain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * 登陆校验,验证用户是否已登陆
 * 
 */
public class LoginSpringFilter extends DefaultSpringFilter{

    private ValidateLoginAware validateLoginAware;

    protected List<String> ignoreUris = new ArrayList<String>();

    /**
     * 用户登陆校验处理器
     * @param validateLoginAware
     */
    public void setValidateLoginAware(ValidateLoginAware validateLoginAware) {
        this.validateLoginAware = validateLoginAware;
    }

    /**
     * 忽略的URI(正则表达式),匹配的是去掉上下文路径和顶级路径后的地址<br/>
     * ignoreUris=/login,/public/.*
     * @param ignoreUris
     */
    public void setIgnoreUris(List<String> ignoreUris) {
        this.ignoreUris = ignoreUris;
    }

    @Override
    public ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response,
            HandlerMethod handlerMethod, SpringFilterChain chain) throws Exception {

        String uri = request.getRequestURI();
        int uriLen = uri.length();
        // The stripping is done by length, as in DefaultSpringFilter.accept: context "/app" plus
        // top-level path "/web" turns "/app/web/login" into "/login", and "/app/web" or anything
        // shorter becomes "/".
        int replaceLen = request.getContextPath().length()
                + ClientInfoHolder.get().getTopLevelPath().length();
        if (uriLen - replaceLen > 0) {
            uri = uri.substring(replaceLen);
        } else {
            uri = "/";
        }
        if (needValidateUrl(uri)) {
            validateLoginAware.validate(request, response);
        }

        return chain.doFilter(request, response, handlerMethod);
    }

    /**
     * Returns false at the first ignore pattern that matches the whole URI; with an empty list
     * every URI is checked.
     */
    protected boolean needValidateUrl(String url) {
        for (String ignoreUri : ignoreUris) {
            if (Pattern.matches(ignoreUri, url)) {
                return false;
            }
        }
        return true;
    }
}
