package cn.com.telmezo.commons.web.spring.servlet.config;

import cn.com.telmezo.commons.web.spring.servlet.filter.SpringFilterHandlerAdapter;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.ClassUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.w3c.dom.Element;

/**
 * Parser for the &lt;mvc-annotation-driven/&gt; element. It sets up Spring MVC as
 * &lt;mvc:annotation-driven/&gt; does, with the same attributes and children, and then makes the
 * handler adapter a {@link SpringFilterHandlerAdapter}, so that the spring filters of
 * FilterInitializer run before each handler method.
 */
public class AnnotationDrivenBeanDefinitionParser implements BeanDefinitionParser {

	/**
	 * Spring's parser of &lt;mvc:annotation-driven/&gt;, which is not public.
	 */
	private static final String SPRING_PARSER_CLASS_NAME = "org.springframework.web.servlet.config.AnnotationDrivenBeanDefinitionParser";

	/**
	 * Spring's parser registers its handler adapter under the adapter's class name.
	 */
	private static final String HANDLER_ADAPTER_BEAN_NAME = RequestMappingHandlerAdapter.class.getName();

	private final BeanDefinitionParser springParser = (BeanDefinitionParser) BeanUtils.instantiateClass(
			ClassUtils.resolveClassName(SPRING_PARSER_CLASS_NAME, AnnotationDrivenBeanDefinitionParser.class.getClassLoader()));

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		BeanDefinition beanDefinition = springParser.parse(element, parserContext);
		parserContext.getRegistry().getBeanDefinition(HANDLER_ADAPTER_BEAN_NAME)
				.setBeanClassName(SpringFilterHandlerAdapter.class.getName());
		return beanDefinition;
	}

}
