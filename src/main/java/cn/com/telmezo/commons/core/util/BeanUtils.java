/*
 * Thin static wrappers that pass property-descriptor lookups straight to Spring's BeanUtils,
 * returning whatever Spring finds for the whole class or for one named property.
 */
package cn.com.telmezo.commons.core.util;

import java.beans.PropertyDescriptor;

/**
 * Bean属性工具类
 */
public class BeanUtils {

	public static PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz) {
		return org.springframework.beans.BeanUtils.getPropertyDescriptors(clazz);
	}

	public static PropertyDescriptor getPropertyDescriptor(Class<?> clazz, String propertyName) {
		return org.springframework.beans.BeanUtils.getPropertyDescriptor(clazz, propertyName);
	}
}
