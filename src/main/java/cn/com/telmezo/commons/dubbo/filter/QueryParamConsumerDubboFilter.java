/*
 * Consumer side of the paging handshake. Before the call it sends the web context path and, for
 * each QueryParam argument that asks for a total, its total as attachments. After the call it
 * copies the total and has-next-page flag returned by the provider back into those same argument
 * objects. The arguments array is read once and reused after the chain returns, so the caller's
 * QueryParam instances are updated in place.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.util.RuntimeContext;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

/**
 * 分页/排序参数consumer端过滤器<br>
 * 分页/排序参数类型必须为：cn.com.telmezo.commons.query.param.QueryParam，子类型也可以，但不能是其他类型
 */
public class QueryParamConsumerDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain chain, DubboFilterInvocation dubboFilterInvocation) throws RpcException {
//		进行必要赋值
		RpcContext.getContext().setAttachment(Contants.WEB_CONTEXT_PATH, RuntimeContext.getContextPath());
//		从arguments中获取分页排序参数，若有，则设置传递到下一层
		Object[] arguments = RpcContext.getContext().getArguments();
		if (arguments != null) {
			for (Object object : arguments) {
				if (object != null && object instanceof QueryParam) {
					QueryParam queryParam = (QueryParam) object;
//					仅当total设置为-1的情况
					if (queryParam.needTotal()) {
						// The provider filter reacts only when this value equals "-1"; with
						// several QueryParam arguments each writes the same key and the last one
						// wins.
						RpcContext.getContext().setAttachment(Contants.PAGING_TOTAL, String.valueOf(queryParam.getTotal()));
					}
				}
			}
		}
		// The attachments must be set before this point so they travel with the request.
		Result result = chain.doFilter(invoker, invocation, dubboFilterInvocation);
		if (result != null && result instanceof RpcResult) {
			RpcResult rpcResult = (RpcResult) result;
//			从arguments中获取分页排序参数，若有，则从返回中获取值
			if (arguments != null) {
				for (Object object : arguments) {
					if (object != null && object instanceof QueryParam) {
						QueryParam queryParam = (QueryParam) object;
						String total = rpcResult.getAttachment(Contants.PAGING_TOTAL);
						// A missing or empty total leaves the argument untouched, including its
						// has-next-page flag.
						if (StringUtils.isNotEmpty(total)) {
							queryParam.setTotal(Integer.parseInt(total));
							String hasNextPage = rpcResult.getAttachment(Contants.PAGING_HAS_NEXT_PAGE);
							// A missing flag parses as false. Every QueryParam argument receives
							// the same returned values.
							queryParam.setHasNextPage(Boolean.parseBoolean(hasNextPage));
						}
					}
				}
			}
		}
		return result;
	}

}
