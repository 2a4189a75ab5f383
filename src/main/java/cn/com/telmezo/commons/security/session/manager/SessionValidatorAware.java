/*
 * Setter hook for injecting the strategy that checks session validity.
 */
package cn.com.telmezo.commons.security.session.manager;

/**
 * sessionValidator策略
 *
 */
public interface SessionValidatorAware {
	void setSessionValidator(ISessionValidator sessionValidator);
}
