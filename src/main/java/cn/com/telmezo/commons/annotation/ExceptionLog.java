/*
 * Runtime-visible annotation for methods, carrying two required strings, logName and name, that
 * reflective code can read.
 */
package cn.com.telmezo.commons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义注解，加在需要记录日志的方法上
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExceptionLog {
	
	public String logName();
	
	String name();
}
