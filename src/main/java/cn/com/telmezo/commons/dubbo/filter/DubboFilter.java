/*
 * Contract for one step in the custom chain: an implementation continues the call by passing the
 * same DubboFilterInvocation to dubboFilterChain.doFilter.
 */
package cn.com.telmezo.commons.dubbo.filter;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的过滤器
 *
 */
public interface DubboFilter {

	
	
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain, DubboFilterInvocation dubboFilterInvocation) throws RpcException;
}
