/*
 * Reflection helpers that load classes, create instances, call methods and search fields. Checked
 * reflection exceptions are turned into SystemException. Class loading uses Spring's ClassUtils
 * and the default class loader. Field searches walk up the superclass chain and stop before
 * Object.
 */
package cn.com.telmezo.commons.util;

import cn.com.telmezo.commons.exception.SystemException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 反射工具类,检查异常均转为SystemException
 */
public class ClassUtils {

	public static Class<?> forName(String className) {
		try {
			// Spring's forName also accepts primitive and array names such as "int" or
			// "java.lang.String[]".
			return org.springframework.util.ClassUtils.forName(className, org.springframework.util.ClassUtils.getDefaultClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new SystemException("找不到类: " + className, e);
		}
	}

	public static <T> T newInstance(Class<T> clazz) {
		try {
			// The no-argument constructor may be private, because newInstanceByConstructor makes
			// it accessible.
			return newInstanceByConstructor(clazz.getDeclaredConstructor());
		} catch (NoSuchMethodException e) {
			throw new SystemException("类没有无参构造函数: " + clazz.getName(), e);
		}
	}

	public static <T> T newInstanceByConstructor(Constructor<T> constructor, Object... args) {
		try {
			// Allows private constructors; a constructor that itself throws has that exception,
			// not the reflective wrapper, as the cause.
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw new SystemException("创建实例失败: " + constructor, e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new SystemException("创建实例失败: " + constructor, e);
		}
	}

	public static Object invoke(Method method, Object target, Object... args) {
		try {
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Runtime exceptions from the called method pass through unchanged; only checked ones
			// are wrapped in SystemException.
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new SystemException("调用方法失败: " + method, e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new SystemException("调用方法失败: " + method, e);
		}
	}

	/**
	 * 在类及其父类中按名称查找字段,找不到返回null
	 */
	public static Field getField(Class<?> clazz, String name) {
		// The nearest declaration wins: a field in the subclass hides one with the same name in a
		// superclass.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	/**
	 * 在类及其父类中查找类型为fieldType(或其子类型)的字段
	 */
	public static List<Field> findFieldByType(Class<?> clazz, Class<?> fieldType) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Matches the given type or any subtype, so fieldType Object matches every field;
				// fields from subclass come first, then those of each superclass.
				if (fieldType.isAssignableFrom(field.getType())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
