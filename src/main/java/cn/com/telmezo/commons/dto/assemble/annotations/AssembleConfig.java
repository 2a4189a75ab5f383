package cn.com.telmezo.commons.dto.assemble.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see AssembleConfigs
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssembleConfig {
	/** 源类 */
	String className() default "java.util.Map";

	/** 源类属性 */
	String srcAttr() default "";

	/** DTO类属性 */
	String dtoAttr() default "";
}
