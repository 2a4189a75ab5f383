package cn.com.telmezo.commons.core.util;

/**
 * Filter used by Functions.collect: returning false skips the element before its property is read.
 */
public interface CollectCallback {
	/**
	 * 收集回调。
	 * @param value 当前值。
	 * @return 返回能否收集。
	 */
	boolean accept(Object value);
}
