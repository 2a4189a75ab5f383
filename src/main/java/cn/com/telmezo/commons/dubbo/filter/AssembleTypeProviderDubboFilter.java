/*
 * Provider-side DubboFilter that reads the assemble type name sent by the consumer and registers
 * it with AssembleTypeHolder for the rest of the chain. It clears the holder afterwards.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：服务提供者，用于还原组装类型信息
 *
 */
public class AssembleTypeProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain dubboFilterChain,
			DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		String clazzName = RpcContext.getContext().getAttachment(Contants.DTO_ASSEMBLE_REQUIRE_TYPE);
		// A missing or empty attachment leaves the holder untouched.
		if(StringUtils.isNotEmpty(clazzName)) {
			AssembleTypeHolder.requireType(clazzName);
		}
		try {
			return dubboFilterChain.doFilter(invoker, invocation, dubboFilterInvocation);
		} finally {
			// This runs in finally even when the chain throws, so remove is reached on every exit
			// path.
			AssembleTypeHolder.remove();
		}
	}

}
