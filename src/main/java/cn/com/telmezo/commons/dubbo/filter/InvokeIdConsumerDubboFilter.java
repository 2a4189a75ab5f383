/*
 * DubboFilter form of InvokeIdBindingFilter for the custom consumer chain. A non-empty invoke id
 * from InvokeIdHolder is attached under INVOKE_ID before the next filter runs.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.InvokeIdHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：消费者，用于传递调用唯一标识
 *
 */
public class InvokeIdConsumerDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		if(StringUtils.isNotEmpty(InvokeIdHolder.getInvokeId())) {
			RpcContext.getContext().setAttachment(Contants.INVOKE_ID, InvokeIdHolder.getInvokeId());
		}
		
		// The chain continues whether or not an id was attached.
		return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
