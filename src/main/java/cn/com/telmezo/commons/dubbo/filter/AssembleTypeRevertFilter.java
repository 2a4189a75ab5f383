/*
 * Plain Dubbo Filter counterpart of AssembleTypeProviderDubboFilter. On the provider it restores
 * the type named in the DTO_ASSEMBLE_REQUIRE_TYPE attachment into AssembleTypeHolder before the
 * service runs, and removes it afterwards.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dto.assemble.AssembleTypeHolder;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo框架的参数过滤器：服务提供者，用于还原组装类型信息
 *
 */
public class AssembleTypeRevertFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		String clazzName = RpcContext.getContext().getAttachment(Contants.DTO_ASSEMBLE_REQUIRE_TYPE);
		if(StringUtils.isNotEmpty(clazzName)) {
			AssembleTypeHolder.requireType(clazzName);
		}
		
		try {
			return invoker.invoke(invocation);
		} finally {
			// In finally, so the holder is cleared whether the invocation returns or throws.
			AssembleTypeHolder.remove();
		}
	}

}
