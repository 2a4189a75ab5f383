/*
 * Does the same attachment-to-InvokeInfoHolder step as the provider DubboFilter, but as a plain
 * Dubbo Filter that hands the invocation straight to the invoker instead of to a DubboFilterChain.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * 调用信息还原过滤器
 */
public class InvokeInfoRevertFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		String invokeLevelString = RpcContext.getContext().getAttachment(Contants.INVOKE_INFO);
		if (StringUtils.isNotEmpty(invokeLevelString)) {
			int invokeLevel = Integer.parseInt(invokeLevelString);
			InvokeInfoHolder.set(invokeLevel);
		} else {
			InvokeInfoHolder.set(null);
		}
		// The holder is set before the invocation, so the invoked service already sees the level.
		return invoker.invoke(invocation);
	}

}
