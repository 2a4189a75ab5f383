package cn.com.telmezo.commons.interceptor.annotation;

import cn.com.telmezo.commons.interceptor.IdempotentCondition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口幂等性标识
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Idempotent {
    /**
     * 幂等性校验逻辑
     */
    Class<? extends IdempotentCondition> value();
}
