/*
 * Adapts Dubbo's single Filter into an ordered chain of DubboFilters. invoke starts at index 0,
 * and each filter calls doFilter, which advances a per-call DubboFilterInvocation index. When the
 * list is exhausted, the real invoker runs.
 */
package cn.com.telmezo.commons.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.List;

/**
 * dubbo框架的过滤器
 *
 */
public abstract class DefaultDubboFilterChain implements Filter, DubboFilterChain {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// With a null or empty filter list, the call goes straight to the invoker.
		if (getFilters() == null || getFilters().size() == 0) {
			return invoker.invoke(invocation);
		}

		// 链调用信息初始化
		DubboFilterInvocation dubboFilterInvocation = new DubboFilterInvocation();

		// The index lives in this per-call object and not in the chain, so concurrent calls
		// through one chain instance do not share it.
		dubboFilterInvocation.setCurrentFilterIndex(0);
		return getFilters().get(dubboFilterInvocation.getCurrentFilterIndex()).invoke(invoker, invocation, this,
				dubboFilterInvocation);
	}

	/**
	 * 链调用入口
	 * 
	 * @param invoker
	 * @param invocation
	 * @param dubboFilterInvocation
	 * @return
	 */
	public Result doFilter(Invoker<?> invoker, Invocation invocation, DubboFilterInvocation dubboFilterInvocation) {
		int currentIndex = dubboFilterInvocation.getCurrentFilterIndex();
		currentIndex++;
		// Example: with three filters, the filter at index 2 calls doFilter, currentIndex becomes
		// 3, and the invoker runs.
		if (currentIndex >= getFilters().size()) {
			// 过滤器调用完毕
			return invoker.invoke(invocation);
		} else {
			dubboFilterInvocation.setCurrentFilterIndex(currentIndex);
			return getFilters().get(dubboFilterInvocation.getCurrentFilterIndex()).invoke(invoker, invocation, this,
					dubboFilterInvocation);
		}
	}

	/**
	 * @return 过滤器列表
	 */
	public abstract List<DubboFilter> getFilters();

}
