/*
 * Unchecked exception whose message is meant to be shown to the user, resolved through MessageUtil
 * and optionally carrying a data payload. getCode builds its code from "P" plus a sub-code that
 * subclasses supply by overriding getSubCode.
 */
package cn.com.telmezo.commons.exception;

import cn.com.telmezo.commons.core.util.StringUtils;

/**
 * 系统异常提示类,客户端需要显示异常详细信息给用户时使用
 * @ClassName: PromptException
 */
public class PromptException extends RuntimeException {

	private static final long serialVersionUID = 1321570708878794789L;

	private static final String CODE = "P";

	private Object data;

	public PromptException(Throwable t) {
		super(t);
	}

	public PromptException(String message) {
		super(MessageUtil.getMessage(message, (Object[]) null));
	}

	public PromptException(String message, Throwable t) {
		super(MessageUtil.getMessage(message, (Object[]) null), t);
	}

	public PromptException(String message, Throwable t, Object... params) {
		super(MessageUtil.getMessage(message, params), t);
	}

	public final String getCode() {
		String subCode = getSubCode();
		// getClass().isAssignableFrom(PromptException.class) holds only for PromptException
		// itself, so a subclass whose getSubCode returns null or empty gets a RuntimeException
		// here instead of a code.
		if (StringUtils.isEmpty(subCode) && !getClass().isAssignableFrom(PromptException.class)) {
			throw new RuntimeException("PromptException子类" + getClass().getName() + "应覆盖有效的getSubCode()方法并返回有效的异常代码");
		}
		if (StringUtils.isEmpty(subCode)) {
			return CODE;
		}
		// For example, a sub-code of "01" gives "P01".
		return CODE + subCode;
	}

	/**
	 * 子类应覆盖实现的方法,并返回子异常码
	 */
	protected String getSubCode() {
		return null;
	}
	
	public Object getData() {
		return data;
	}

	public PromptException setData(Object data) {
		this.data = data;
		// Returns this so the call chains, as in throw new PromptException(msg).setData(x).
		return this;
	}

	/**
	 * 不填充堆栈信息
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		// Returning this without calling super skips recording the call stack, which makes each
		// construction cheaper.
		return this;
	}

}
