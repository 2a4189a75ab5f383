/*
 * Per-call cursor holding the index of the running filter. DefaultDubboFilterChain creates one per
 * call and advances it in doFilter.
 */
package cn.com.telmezo.commons.dubbo.filter;

/**
 * dubbo框架的过滤器链调用信息
 *
 */
public class DubboFilterInvocation {

	/** 过滤器链调用，当前调用的过滤器索引 */
	private int currentFilterIndex;

	public int getCurrentFilterIndex() {
		return currentFilterIndex;
	}

	public void setCurrentFilterIndex(int currentFilterIndex) {
		this.currentFilterIndex = currentFilterIndex;
	}
}
