/*
 * Plain Dubbo Filter version of InvokeIdProviderDubboFilter. On the provider it sets
 * InvokeIdHolder from the INVOKE_ID attachment and the current InvokeInfoHolder value around the
 * service call.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.InvokeIdHolder;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：服务提供者，用于还原调用唯一标识
 *
 */
public class InvokeIdRevertFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// 调用编号（调用顺序编号）
		String invokeId = RpcContext.getContext().getAttachment(Contants.INVOKE_ID);
		if(StringUtils.isNotEmpty(invokeId)) {
			// 调用编号（调用顺序编号）
			InvokeIdHolder.set(InvokeInfoHolder.get(), invokeId);
			try {
				return invoker.invoke(invocation);
			} finally {
				// exit is paired with set only on this branch. Without an id, the holder is
				// neither set nor exited.
				InvokeIdHolder.exit();
			}
		} else {
			return invoker.invoke(invocation);
		}
	}

}
