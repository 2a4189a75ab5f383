/*
 * Calls a ValidateLoginAware callback for each request whose context-relative URI matches none of
 * the ignore patterns, then continues the chain unless the callback throws. Patterns and the
 * callback class come from init parameters in init, or from the setters. Exceptions from the
 * callback are rethrown unchanged when they are unchecked, IO or servlet exceptions, and wrapped
 * in ServletException otherwise.
 */
package cn.com.telmezo.commons.web.filter;

import cn.com.telmezo.commons.web.filter.inter.ValidateLoginAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录校验过滤器<br/>
 * 仅校验输入的URL是否未登录，跳转或者执行由validateLoginAware控制<br/>
 * <br/>
 * 配置说明：<br/>
 * ignoreUri:指定哪些地址不需要校验,正则表达式,多个以逗号分隔<br/>
 * validateLoginAware:登录状态判定类，为{@link cn.com.telmezo.commons.web.filter.inter.ValidateLoginAware}类的全限定名<br/>
 *
 */
public class LoginFilter implements Filter {

    /**
     * 校验账号是否登录的回调类
     */
    private ValidateLoginAware validateLoginAware;

    /**
     * 不需要校验登录状态的URL
     */
    private List<String> ignoreUris = new ArrayList<String>();


    public void setValidateLoginAware(ValidateLoginAware validateLoginAware) {
        this.validateLoginAware = validateLoginAware;
    }

    public void setIgnoreUris(List<String> ignoreUris) {
        this.ignoreUris = ignoreUris;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        //获取URL，判断该URL是否要校验登录
        String url = request.getRequestURI();
        // Strips the context path with replaceFirst, which reads it as a regex: /app/user/list
        // with context /app becomes /user/list, and an empty context path leaves the URI
        // unchanged.
        if (needValidateUrl(url.replaceFirst(request.getContextPath(), ""))) {
            try {
                validateLoginAware.validate(request, response);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                if (e instanceof ServletException) {
                    throw (ServletException) e;
                }
                throw new ServletException(e);
            }

        }
        // Reached whenever validate returns normally, so the callback stops the chain only by
        // throwing.
        filterChain.doFilter(req, res);
    }


    /**
     * @param url 输入的URL
     * @return 是true则需要验证此输入URL是否是已登录状态，否则，不验证
     */
    private boolean needValidateUrl(String url) {
        for (String ignoreUri : ignoreUris) {
            // Pattern.matches needs the whole URI to match: /login.* accepts /login.do, while
            // /login alone does not.
            if (Pattern.matches(ignoreUri, url)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //ignoreUri参数初始化
        String ignoreUriStr = filterConfig.getInitParameter("ignoreUri");
        if (ignoreUriStr != null) {
            // Split on commas without trimming, so a space after a comma becomes part of the next
            // pattern.
            String[] ignoreUri = ignoreUriStr.split(",");
            for (String uri : ignoreUri) {
                ignoreUris.add(uri);
            }
        }
        try {
            // The callback is created by reflection from the class name in the validateLoginAware
            // parameter and needs an accessible no-argument constructor; creation failures become
            // a ServletException.
            validateLoginAware = (ValidateLoginAware) Class.forName(filterConfig.getInitParameter("validateLoginAware")).newInstance();
        } catch (
                InstantiationException
                        | IllegalAccessException
                        | ClassNotFoundException e) {
            throw new ServletException(e);
        }
    }
}
