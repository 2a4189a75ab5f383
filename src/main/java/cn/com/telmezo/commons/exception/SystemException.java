/*
 * Unchecked system-error exception whose messages are stored as given, without MessageUtil;
 * getCode returns the constant S.
 */
package cn.com.telmezo.commons.exception;

/**
 * 系统异常,系统内部错误时使用,客户端只显示通用错误信息
 * @ClassName: SystemException
 */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final String CODE = "S";

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable t) {
		super(t);
	}

	public SystemException(String message, Throwable t) {
		super(message, t);
	}

	public String getCode() {
		return CODE;
	}
}
