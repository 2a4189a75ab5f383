/*
 * Provider-side counterpart of GeneralBindingFilter. It restores the consumer's context path and
 * switches QueryParam arguments to counting when asked. After the service returns, it writes the
 * first QueryParam's total and has-next-page flag onto the result as attachments.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.util.RuntimeContext;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

/**
 * dubbo框架的参数过滤器：服务提供者，用于还原参数
 * 不要求参数类型实现序列化接口
 *
 */
public class GeneralRevertFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// application contextPath
		RuntimeContext.setContextPath(RpcContext.getContext().getAttachment(Contants.WEB_CONTEXT_PATH));
		
		// The arguments are read before the call so the same QueryParam objects, updated by the
		// service, can be read afterwards.
		Object[] arguments = RpcContext.getContext().getArguments();
		if(arguments != null) {
			for(Object object : arguments) {
				if(object != null && (object instanceof QueryParam)) {
					QueryParam queryParam  = (QueryParam) object;
					String totalString = RpcContext.getContext().getAttachment(Contants.PAGING_TOTAL);
					// A total of "-1" from the consumer turns on counting for every QueryParam
					// argument.
					if("-1".equals(totalString)) {
						queryParam.setNeedTotal();
					}
					
				}
			}
		}
		
		Result result = invoker.invoke(invocation);
		
		if (result != null && result instanceof RpcResult) {
			RpcResult rpcResult = (RpcResult) result;
			if(arguments != null) {
				for(Object object : arguments) {
					if(object != null && (object instanceof QueryParam)) {
						QueryParam queryParam  = (QueryParam) object;
						// A null or negative total is not sent, so the consumer then leaves its
						// own QueryParam total and flag as they were.
						if(queryParam.getTotal() != null && queryParam.getTotal() >= 0) {
							rpcResult.setAttachment(Contants.PAGING_TOTAL, String.valueOf(queryParam.getTotal()));
						}
						
						// The flag is always written, as true or false, whenever a QueryParam
						// argument exists.
						if(queryParam.isHasNextPage()) {
							rpcResult.setAttachment(Contants.PAGING_HAS_NEXT_PAGE, String.valueOf(true));
						} else {
							rpcResult.setAttachment(Contants.PAGING_HAS_NEXT_PAGE, String.valueOf(false));
						}
						// The loop stops after the first QueryParam argument, so only that
						// argument's values go back.
						break;
					}
				}
			}
		}
		
		return result;
	}

}
