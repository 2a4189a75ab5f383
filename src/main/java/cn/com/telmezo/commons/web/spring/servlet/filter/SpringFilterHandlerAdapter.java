package cn.com.telmezo.commons.web.spring.servlet.filter;

import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 在处理方法之前执行FilterInitializer中当前请求顶级路径的spring过滤器<br/>
 * 过滤器按配置顺序执行,只执行accept为true的过滤器,最后一个过滤器调用chain.doFilter时执行处理方法
 */
public class SpringFilterHandlerAdapter extends RequestMappingHandlerAdapter implements SpringFilterChain {

	/**
	 * The adapter is shared by all requests, so the position in the chain is kept on the request.
	 */
	private static final String FILTER_INDEX_ATTRIBUTE = SpringFilterHandlerAdapter.class.getName() + ".FILTER_INDEX";

	@Override
	protected ModelAndView handleInternal(HttpServletRequest request, HttpServletResponse response,
			HandlerMethod handlerMethod) throws Exception {
		// A forwarded request comes back here with its own chain; the outer position is restored after it.
		Object outerIndex = request.getAttribute(FILTER_INDEX_ATTRIBUTE);
		request.setAttribute(FILTER_INDEX_ATTRIBUTE, 0);
		try {
			return doFilter(request, response, handlerMethod);
		} finally {
			request.setAttribute(FILTER_INDEX_ATTRIBUTE, outerIndex);
		}
	}

	@Override
	public ModelAndView doFilter(HttpServletRequest request, HttpServletResponse response,
			HandlerMethod handlerMethod) throws Exception {
		List<SpringFilter> filters = getFilters();
		int index = (Integer) request.getAttribute(FILTER_INDEX_ATTRIBUTE);
		while (index < filters.size()) {
			SpringFilter filter = filters.get(index++);
			if (filter.accept(request, response, handlerMethod)) {
				request.setAttribute(FILTER_INDEX_ATTRIBUTE, index);
				return filter.doFilter(request, response, handlerMethod, this);
			}
		}
		// 过滤器执行完毕,调用处理方法
		request.setAttribute(FILTER_INDEX_ATTRIBUTE, index);
		return super.handleInternal(request, response, handlerMethod);
	}

	/**
	 * No FilterInitializer bean means no filters.
	 */
	private List<SpringFilter> getFilters() {
		FilterInitializer initializer = FilterInitializer.get();
		if (initializer == null) {
			return Collections.emptyList();
		}
		return initializer.getFilters(ClientInfoHolder.get().getTopLevelPath());
	}
}
