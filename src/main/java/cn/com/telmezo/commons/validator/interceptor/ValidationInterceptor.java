/*
 * Wraps a method call so its arguments are checked through ValidateUtil before the call, with
 * violations thrown as BusinessException. A ConstraintViolationException raised during the call is
 * rewritten as a BusinessException whose message joins the violation messages, each ending in a
 * semicolon, and which keeps the original exception as its cause.
 */
package cn.com.telmezo.commons.validator.interceptor;

import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.validator.ValidateUtil;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ValidationInterceptor implements MethodInterceptor {

  public Object invoke(MethodInvocation invocation) throws Throwable {
    Object[] params = invocation.getArguments();

    // Calls with no arguments skip parameter validation.
    if (params != null && params.length > 0) {
      ValidateUtil.validateParameters(invocation.getThis(), invocation.getMethod(), params);
    }

    Object result = null;

    try {
      result = invocation.proceed();
    } catch (ConstraintViolationException e) {
      Set<ConstraintViolation<?>> constraintViolations = e.getConstraintViolations();

      if (constraintViolations.size() > 0) {
        StringBuilder validateError = new StringBuilder(256);
        for (ConstraintViolation<?> constraintViolation : constraintViolations) {
          validateError.append(constraintViolation.getMessage());
          validateError.append(";");
        }
        throw new BusinessException(validateError.toString(), e);
      }
    }

    return result;
  }

}
