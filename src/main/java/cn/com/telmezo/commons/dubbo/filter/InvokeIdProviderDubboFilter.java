/*
 * Provider-side DubboFilter that restores the consumer's invoke id into InvokeIdHolder, together
 * with the current InvokeInfoHolder value, for the rest of the chain. It calls InvokeIdHolder.exit
 * once the chain finishes.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.InvokeIdHolder;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：服务提供者，用于还原调用唯一标识
 *
 */
public class InvokeIdProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		// 调用编号（调用顺序编号）
		String invokeId = RpcContext.getContext().getAttachment(Contants.INVOKE_ID);
		if(StringUtils.isNotEmpty(invokeId)) {
			// 调用编号（调用顺序编号）
			InvokeIdHolder.set(InvokeInfoHolder.get(), invokeId);
			try {
				return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
			} finally {
				// In finally, so exit pairs with set even when the chain throws. It runs only on
				// the branch that called set.
				InvokeIdHolder.exit();
			}
		} else {
			// With no id, the holder is neither set nor exited.
			return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
		}
	}

}
