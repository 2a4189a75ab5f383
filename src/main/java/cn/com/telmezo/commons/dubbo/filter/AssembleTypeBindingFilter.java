/*
 * Consumer-side Dubbo filter that forwards the class held in AssembleTypeHolder for the next level
 * to the provider, as an attachment under DTO_ASSEMBLE_REQUIRE_TYPE.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：消费者，用于传递组装类型信息
 *
 */
public class AssembleTypeBindingFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		Class clazz = AssembleTypeHolder.getOnNextLevel();
		if(clazz != null) {
			AssembleTypeHolder.removeNextLevel();
			// The name comes from getName, the class's binary name, which the provider side passes
			// to AssembleTypeHolder.requireType.
			RpcContext.getContext().setAttachment(Contants.DTO_ASSEMBLE_REQUIRE_TYPE, clazz.getName());
		}
		
		return invoker.invoke(invocation);
	}

}
