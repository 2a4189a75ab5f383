/*
 * Runtime field annotation whose type() records the element class of a collection field, which
 * generic declarations alone do not keep at runtime.
 */
package cn.com.telmezo.commons.dto.assemble.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注泛型类型
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AssembleCollectionElementType {
	Class<?> type();
}
