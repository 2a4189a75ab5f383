package cn.com.telmezo.commons.web.spring.servlet.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * web拦截器链
 * 
 * 
 */
public interface SpringFilterChain {

    /**
     * web拦截器链
     * 
     * @param request
     * @param response
     * @param handlerMethod
     * @return
     */
    public ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod) throws Exception;

}
