package cn.com.telmezo.commons.spring.tags.config;

import cn.com.telmezo.commons.spring.context.annotation.EncryptedClassFileComponentScanBeanDefinitionParser;
import cn.com.telmezo.commons.web.spring.servlet.config.AnnotationDrivenBeanDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Namespace handler for the extended XML configuration tags.
 */
public class TagExtNamespaceHandler extends NamespaceHandlerSupport {
	
	/**
	 * Registers the parsers for the 'component-scan' and 'mvc-annotation-driven' tags.
	 */
	public void init() {
		// Each element name in this namespace maps to one parser. Elements with any other name
		// have no parser registered here.
		registerBeanDefinitionParser("component-scan", new EncryptedClassFileComponentScanBeanDefinitionParser());
		registerBeanDefinitionParser("mvc-annotation-driven", new AnnotationDrivenBeanDefinitionParser());
	}

}
