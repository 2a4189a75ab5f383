/*
 * Provider-side DubboFilter that runs the rest of the chain first. It then replaces a
 * BusinessException result with an RpcException that carries the same message; any other outcome
 * is returned unchanged.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.exception.BusinessException;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

/**
 * dubbo框架的过滤器：用于提供者提供异常消息给消费者
 * 设置的原理
 *  获取原来异常的getCause()（为空时使用原来异常）
 *  把原来异常的getMessage()设置新异常的getMessage()（消息主体）
 * 
 *
 */
public class ExceptionHandleProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		Result result = dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);

		if(result!=null && result.hasException()) {
			Throwable throwable = result.getException();
			if(throwable instanceof BusinessException) {
				Throwable cause = throwable.getCause();
				// With no cause, the BusinessException itself becomes the cause. For example, a
				// BusinessException with message m and no cause yields RpcException(m, that
				// exception).
				if(cause == null) {
					cause = throwable;
				}
				
				RpcException rpcException = new RpcException(throwable.getMessage(), cause);
				return new RpcResult(rpcException);
			}
		}
		
		return result;

	}
}
