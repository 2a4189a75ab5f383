/*
 * Unchecked business-rule exception whose message is resolved through MessageUtil, and whose code
 * is the prefix B followed by any sub-code a subclass supplies.
 */
package cn.com.telmezo.commons.exception;

import cn.com.telmezo.commons.core.util.StringUtils;

/**
 * 业务异常,业务规则不满足时抛出
 * @ClassName: BusinessException
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final String CODE = "B";

	public BusinessException(String message) {
		// The cast passes a null array, not a one-element array holding null, so no parameters
		// reach MessageUtil.
		super(MessageUtil.getMessage(message, (Object[]) null));
	}

	public BusinessException(String message, Throwable t) {
		super(MessageUtil.getMessage(message, (Object[]) null), t);
	}

	public BusinessException(String key, Throwable t, Object... params) {
		super(MessageUtil.getMessage(key, params), t);
	}

	/**
	 * This constructor skips MessageUtil, so the message is the cause's toString().
	 */
	public BusinessException(Throwable t) {
		super(t);
	}

	/**
	 * 异常码,由CODE和子类的getSubCode()组成
	 */
	public String getCode() {
		// Example: a subclass returning "01" gets code B01, while a null or empty sub-code gives
		// just B.
		String subCode = getSubCode();
		if (StringUtils.isEmpty(subCode)) {
			return CODE;
		}
		return CODE + subCode;
	}

	/**
	 * 子类可覆盖实现的方法,并返回子异常码
	 */
	protected String getSubCode() {
		return null;
	}
}
