/*
 * Does the same consumer-side hand-off of the next-level assemble type as
 * AssembleTypeBindingFilter, but as a DubboFilter for the custom chain. The pending class name is
 * attached under DTO_ASSEMBLE_REQUIRE_TYPE, and then control moves to the next filter.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：消费者，用于传递组装类型信息
 *
 */
public class AssembleTypeConsumerDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		Class clazz = AssembleTypeHolder.getOnNextLevel();
		if(clazz != null) {
			AssembleTypeHolder.removeNextLevel();
			RpcContext.getContext().setAttachment(Contants.DTO_ASSEMBLE_REQUIRE_TYPE, clazz.getName());
		}
		
		// Passing the same DubboFilterInvocation lets the chain advance its index to the next
		// filter.
		return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
