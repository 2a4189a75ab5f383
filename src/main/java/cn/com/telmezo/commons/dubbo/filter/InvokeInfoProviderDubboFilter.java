/*
 * Reads the invoke-level attachment sent with an incoming Dubbo call and stores it in
 * InvokeInfoHolder before the rest of the provider filter chain runs, so code further down sees
 * the caller's level.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo provider端调用信息过滤器
 */
public class InvokeInfoProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain chain, DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		String invokeLevelString = RpcContext.getContext().getAttachment(Contants.INVOKE_INFO);
		if (StringUtils.isNotEmpty(invokeLevelString)) {
			// A non-numeric attachment makes parseInt throw NumberFormatException, and the call
			// fails before the chain runs.
			int invokeLevel = Integer.parseInt(invokeLevelString);
			InvokeInfoHolder.set(invokeLevel);
		} else {
			// An absent or empty attachment sets null instead of leaving the holder as is, so an
			// earlier level is not carried into this call.
			InvokeInfoHolder.set(null);
		}
		return chain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
