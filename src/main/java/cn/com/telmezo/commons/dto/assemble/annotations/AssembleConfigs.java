/*
 * Runtime container annotation, allowed only on types, that holds several AssembleConfig entries,
 * each naming a source class and paired attributes.
 */
package cn.com.telmezo.commons.dto.assemble.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 组装配制注解.<br />
 * 此注解只能贴在DTO类上
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssembleConfigs {
	AssembleConfig[] value();
}
