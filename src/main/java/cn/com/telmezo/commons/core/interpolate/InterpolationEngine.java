package cn.com.telmezo.commons.core.interpolate;

/**
 * Turns a textual expression into a string, filling variables from the bindings.
 */
public interface InterpolationEngine {
	/**
	 * Supplies the value for one variable name during interpolation.
	 */
	interface Bindings {
		Object get(String variable);
	}

	/**
	 * 对表达式进行插值.
	 * 
	 * @param expression
	 *            表达式.
	 * @param bindingsOrNull
	 *            绑定.
	 * @return 字符串.
	 */
	String combine(String expression, Bindings bindingsOrNull);
}
