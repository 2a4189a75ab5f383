/*
 * Runs Bean Validation on whole objects, on method arguments and on method return values, and
 * turns any violations into one BusinessException. The validator and its executable form are
 * static, so the instance setter must run, as when a LocalValidatorFactoryBean is injected, before
 * any static method is called. Each validate method passes its violation set to
 * handleViolationResult.
 */
package cn.com.telmezo.commons.validator;

import cn.com.telmezo.commons.exception.BusinessException;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.executable.ExecutableValidator;

import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * 验证类
 */
public class ValidateUtil {

  /**
   * Static and shared by every caller; null until setValidator runs, so validating earlier throws
   * NullPointerException.
   */
  private static Validator validator;
  private static ExecutableValidator executableValidator;

  /**
   * 注入 LocalValidatorFactoryBean
   */
  public void setValidator(LocalValidatorFactoryBean validatorFactory) {
    validator = validatorFactory.getValidator();
    executableValidator = validator.forExecutables();
  }

  public static <T> void validate(T t) {
    Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
    handleViolationResult(constraintViolations);
  }

  public static <T> void validateParameters(T t, Method method, Object[] params) {
    Set<ConstraintViolation<T>> constraintViolations =
        executableValidator.validateParameters(t, method, params);
    handleViolationResult(constraintViolations);
  }

  public static <T> void validateReturnValue(T t, Method method, Object[] params) {
    Set<ConstraintViolation<T>> constraintViolations =
        executableValidator.validateReturnValue(t, method, params);
    handleViolationResult(constraintViolations);
  }

  public static <T> void handleViolationResult(Set<ConstraintViolation<T>> constraintViolations) {
    // An empty set returns quietly; otherwise every message is followed by a semicolon, so
    // messages "a" and "b" give "a;b;", in the set's iteration order.
    if (constraintViolations.size() > 0) {
      StringBuilder validateError = new StringBuilder(256);
      for (ConstraintViolation<T> constraintViolation : constraintViolations) {
        validateError.append(constraintViolation.getMessage());
        validateError.append(";");
      }
      throw new BusinessException(validateError.toString());
    }
  }

}
