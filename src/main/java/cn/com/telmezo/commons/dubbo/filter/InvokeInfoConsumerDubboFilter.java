/*
 * DubboFilter form of InvokeInfoBindingFilter for the custom consumer chain. A non-null
 * InvokeInfoHolder value is attached as its String.valueOf text under INVOKE_INFO before the next
 * filter runs.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：消费者，用于传递日志信息
 *
 */
public class InvokeInfoConsumerDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		if(InvokeInfoHolder.get() != null ) {
			RpcContext.getContext().setAttachment(Contants.INVOKE_INFO, String.valueOf(InvokeInfoHolder.get()));
		}
		
		// This is reached whether or not any info was attached.
		return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
