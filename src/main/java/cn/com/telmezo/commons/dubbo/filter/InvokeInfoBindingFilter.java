/*
 * Consumer-side Dubbo filter that sends the current InvokeInfoHolder value, converted with
 * String.valueOf, as the INVOKE_INFO attachment before invoking the service.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：消费者，用于传递日志信息
 *
 */
public class InvokeInfoBindingFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// Nothing is attached when the holder returns null.
		if(InvokeInfoHolder.get() != null ) {
			RpcContext.getContext().setAttachment(Contants.INVOKE_INFO, String.valueOf(InvokeInfoHolder.get()));
		}

		return invoker.invoke(invocation);
	}

}
