/*
 * Business exception for a missing permission; every constructor hands its arguments straight to
 * BusinessException, and getSubCode supplies this type's fixed sub-code.
 */
package cn.com.telmezo.commons.exception;

/**
 * 没有权限异常
 * @ClassName: HasNotPermissionException
 */
public class HasNotPermissionException extends BusinessException {

	private static final long serialVersionUID = 8016186085213475653L;

	public HasNotPermissionException(String key, Throwable t, Object... params) {
		super(key, t, params);
	}

	public HasNotPermissionException(String message, Throwable t) {
		super(message, t);
	}
	
	public HasNotPermissionException(String message) {
		super(message);
	}

	public HasNotPermissionException(Throwable t) {
		super(t);
	}

	@Override
	protected String getSubCode() {
		// The fixed sub-code "0001"; how it is combined into a full code is decided in
		// BusinessException.
		return "0001";
	}

}
