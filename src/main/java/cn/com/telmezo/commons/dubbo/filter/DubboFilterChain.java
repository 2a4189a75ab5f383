package cn.com.telmezo.commons.dubbo.filter;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;

/**
 * dubbo框架的过滤器链
 * 
 */
public interface DubboFilterChain {

	/**
	 * 链调用入口
	 * 
	 * @param invoker
	 * @param invocation
	 * @param dubboFilterInvocation
	 * @return
	 */
	public Result doFilter(Invoker<?> invoker, Invocation invocation, DubboFilterInvocation dubboFilterInvocation);
}
