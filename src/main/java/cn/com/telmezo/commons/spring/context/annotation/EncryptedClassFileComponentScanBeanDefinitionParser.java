/*
 * Swaps in ClassPathBeanDefinitionScannerExt as the scanner for the component-scan element, and
 * inherits all other parsing of the element from Spring's ComponentScanBeanDefinitionParser.
 */
package cn.com.telmezo.commons.spring.context.annotation;

import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;

/**
 * Parser for the &lt;component-scan/&gt; element.
 */
public class EncryptedClassFileComponentScanBeanDefinitionParser extends ComponentScanBeanDefinitionParser {

	/**
	 * The inherited parse calls this hook and passes the registry and the default-filter flag
	 * through unchanged.
	 */
	protected ClassPathBeanDefinitionScanner createScanner(XmlReaderContext readerContext, boolean useDefaultFilters) {
		return new ClassPathBeanDefinitionScannerExt(readerContext.getRegistry(), useDefaultFilters);
	}

}
