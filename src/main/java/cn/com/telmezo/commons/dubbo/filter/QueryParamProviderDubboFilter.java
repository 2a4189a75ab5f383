/*
 * Provider side of the paging handshake, mirroring the consumer filter. It restores the web
 * context path into RuntimeContext and marks each QueryParam argument as needing a total when the
 * consumer sent "-1". It then runs the rest of the chain and writes the first QueryParam's total
 * and has-next-page flag into the result attachments for the consumer filter to read back.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.util.RuntimeContext;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

/**
 * 分页/排序参数provider端过滤器<br>
 * 分页/排序参数类型必须为：cn.com.telmezo.commons.query.param.QueryParam，子类型也可以，但不能是其他类型
 */
public class QueryParamProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain chain, DubboFilterInvocation dubboFilterInvocation) throws RpcException {
//		还原consumer端传来的web上下文路径
		RuntimeContext.setContextPath(RpcContext.getContext().getAttachment(Contants.WEB_CONTEXT_PATH));
//		从arguments中获取分页排序参数，若有，则设置传递到下一层
		Object[] arguments = RpcContext.getContext().getArguments();
		if (arguments != null) {
			for (Object object : arguments) {
				if (object != null && object instanceof QueryParam) {
					QueryParam queryParam = (QueryParam) object;
					String total = RpcContext.getContext().getAttachment(Contants.PAGING_TOTAL);
					// Only the exact string "-1" triggers counting; a missing attachment or any
					// other value leaves the argument as received.
					if ("-1".equals(total)) {
						queryParam.setNeedTotal();
					}
				}
			}
		}
		Result result = chain.doFilter(invoker, invocation, dubboFilterInvocation);
		if (result != null && result instanceof RpcResult) {
			RpcResult rpcResult = (RpcResult) result;
//			从arguments中获取分页排序参数，若有，则将分页结果设置到返回中
			if (arguments != null) {
				for (Object object : arguments) {
					if (object != null && object instanceof QueryParam) {
						QueryParam queryParam = (QueryParam) object;
						// A null or negative total is not sent, so the consumer keeps its own
						// value; a total of 0 is sent as "0".
						if (queryParam.getTotal() != null && queryParam.getTotal().intValue() >= 0) {
							rpcResult.setAttachment(Contants.PAGING_TOTAL, String.valueOf(queryParam.getTotal()));
						}
						// Once a QueryParam is found the flag is always written, as "true" or
						// "false".
						if (queryParam.isHasNextPage()) {
							rpcResult.setAttachment(Contants.PAGING_HAS_NEXT_PAGE, String.valueOf(true));
						} else {
							rpcResult.setAttachment(Contants.PAGING_HAS_NEXT_PAGE, String.valueOf(false));
						}
						// Only the first QueryParam argument reports back, while the request side
						// flags all of them.
						break;
					}
				}
			}
		}
		return result;
	}

}
