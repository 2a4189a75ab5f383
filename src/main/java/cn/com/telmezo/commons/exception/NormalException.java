/*
 * Unchecked exception for expected business failures; each constructor that takes a message
 * resolves it through MessageUtil, passing params only in the three-argument form.
 */
package cn.com.telmezo.commons.exception;

/**
 * 业务中常规异常,系统无异常,因为业务导致需要主动抛出的异常
 * @ClassName: NormalException
 */
public class NormalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final String CODE = "N";

	public NormalException(Throwable t) {
		// The message becomes the cause's toString(), as Throwable does when built from a cause
		// alone.
		super(t);
	}

	public NormalException(String message) {
		super(MessageUtil.getMessage(message, (Object[]) null));
	}

	public NormalException(String message, Throwable t) {
		super(MessageUtil.getMessage(message, (Object[]) null), t);
	}

	public NormalException(String message, Throwable t, Object... params) {
		super(MessageUtil.getMessage(message, params), t);
	}

	public static String getCode() {
		// Static, so callers read the code "N" without an instance.
		return CODE;
	}
}
