/*
 * Base class for SpringFilter implementations that supplies URI matching and leaves only doFilter
 * to subclasses. setMappings compiles regex strings into patternMappings. accept strips the
 * context path and the client's top-level path from the request URI and tests the remainder
 * against those patterns.
 */
package cn.com.telmezo.commons.web.spring.servlet.filter;

import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

public abstract class DefaultSpringFilter implements SpringFilter{

    /**
     * 地址匹配正则表达式
     */
    protected final List<Pattern> patternMappings = new ArrayList<Pattern>();

    /**
     * 地址匹配:
     * 去掉上下文路径和顶级路径后按正则匹配,未配置匹配规则时全部匹配
     */
    @Override
    public boolean accept(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod) {
        String uri = request.getRequestURI();
        int uriLen = uri.length();
        // The prefix is removed by length alone: context "/app" plus top-level "/api" is 8
        // characters, so "/app/api/user/list" becomes "/user/list", while "/app/api" or anything
        // shorter becomes "/".
        int replaceLen = (request.getContextPath() + ClientInfoHolder.get().getTopLevelPath()).length();
        if (uriLen - replaceLen > 0) {
            uri = uri.substring(replaceLen);
        } else {
            uri = "/";
        }

        // With no mappings, which is the initial state, every request is accepted.
        if (patternMappings.size() == 0) {
            return true;
        }
        for (Pattern pattern : patternMappings) {
            Matcher matcher = pattern.matcher(uri);
            // matches() needs the whole remainder to match, so the pattern "/user" does not accept
            // "/user/list".
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 过滤器匹配URI
     * @param mappings
     */
    @Override
    public void setMappings(List<String> mappings){
        // Clears earlier patterns so that each call replaces them; a null or empty list leaves
        // none, so accept matches everything. A bad regex throws PatternSyntaxException, leaving
        // only the patterns before it compiled.
        patternMappings.removeAll(patternMappings);
        if(mappings != null && mappings.size() > 0){
            for(String regex : mappings){
                patternMappings.add(Pattern.compile(regex));
            }
        }
    }

    /**
     * 过滤器处理
     */
    @Override
    public abstract ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod,
            SpringFilterChain chain) throws Exception;
}
