package cn.com.telmezo.commons.web.spring.servlet.filter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * spring过滤器实现
 * 
 */
public interface SpringFilter {

    /**
     * 匹配过滤器
     * @param request
     * @param response
     * @param handlerMethod
     * @return
     */
    public boolean accept(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod);

    /**
     * 设置过滤器匹配URI
     * @param mappings
     */
    public void setMappings(List<String> mappings);
    
    /**
     * 过滤器处理
     * 
     * @param request
     * @param response
     * @param handlerMethod
     * @param chain
     * @return
     */
    public ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod, SpringFilterChain chain) throws Exception;
}
