/*
 * Unchecked exception for data that cannot be converted; its message is stored as given, without
 * MessageUtil.
 */
package cn.com.telmezo.commons.exception;

/**
 * 数据无法转换时的异常
 * @ClassName: NoConversionException
 */
public class NoConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoConversionException(String message) {
		super(message);
	}
}
