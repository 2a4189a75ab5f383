package cn.com.telmezo.commons.spring.context.annotation;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Scanner of the extended component-scan tag. It reads the class files of the base packages as
 * Spring's own scanner does.
 */
public class ClassPathBeanDefinitionScannerExt extends ClassPathBeanDefinitionScanner {

	public ClassPathBeanDefinitionScannerExt(BeanDefinitionRegistry registry, boolean useDefaultFilters) {
		super(registry, useDefaultFilters);
	}

}
