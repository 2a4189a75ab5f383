/*
 * When the container injects the request-mapping handler mapping, this switches it to match
 * mappings against the full request path.
 */
package cn.com.telmezo.commons.web.util;

import javax.annotation.Resource;

import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class SetAlwaysUseFullPathModule {
	@Resource
	public void setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		handlerMapping.setAlwaysUseFullPath(true);
	}
}
