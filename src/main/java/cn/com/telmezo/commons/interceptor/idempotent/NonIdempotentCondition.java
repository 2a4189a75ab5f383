/*
 * Provides an IdempotentCondition whose getKey always returns null; setMethodInvocation only
 * records the given invocation in a field, and getKey does not read that field.
 */
package cn.com.telmezo.commons.interceptor.idempotent;

import cn.com.telmezo.commons.interceptor.IdempotentCondition;

import org.aopalliance.intercept.MethodInvocation;

/**
 * 非幂等
 *
 */
public class NonIdempotentCondition implements IdempotentCondition {

    private MethodInvocation invocation;

    @Override
    public void setMethodInvocation(MethodInvocation invocation) {
        this.invocation = invocation;
    }

    /**
     * 获取key
     *
     * @return key
     */
    @Override
    public Object getKey() {
        return null;
    }
}
