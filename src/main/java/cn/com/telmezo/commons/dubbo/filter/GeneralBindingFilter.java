/*
 * Consumer-side Dubbo filter that attaches distributed transaction info, the web context path and
 * a paging total to the outgoing call. After the call it copies the total and has-next-page flag
 * that the provider returned back into each QueryParam argument. It pairs with GeneralRevertFilter
 * on the provider, which reads and writes the same keys.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.web.util.RuntimeContext;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;

/**
 * dubbo框架的参数过滤器：消费者过滤器
 * 不要求参数类型实现序列化接口
 *
 */
public class GeneralBindingFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// 事务信息
		if (TccTransactionCoordinator.get() != null) {
			// The address and id are attached only when a coordinator exists and it returns a
			// transaction.
			TccTransactionInfo transactionInfo = TccTransactionCoordinator.get().createDistributeTransaction();
			if (transactionInfo != null) {
				RpcContext.getContext().setAttachment(Contants.TX_INFO_CURRENT_ADDRESS,
						transactionInfo.getCurrentAddress());
				RpcContext.getContext().setAttachment(Contants.TX_INFO_DISTRIBUTED_TRANSACTION_ID, 
						transactionInfo.getDistributedTransactionId());
			}
		}
		
		// application contextPath
		RpcContext.getContext().setAttachment(Contants.WEB_CONTEXT_PATH, RuntimeContext.getContextPath());

		// queryParam
		Object[] arguments = RpcContext.getContext().getArguments();
		if (arguments != null) {
			for (Object object : arguments) {
				if (object != null && object instanceof QueryParam) {
					QueryParam queryParam = (QueryParam) object;
					// Only QueryParam arguments asking for a total send PAGING_TOTAL.
					// GeneralRevertFilter turns counting on when that value is -1.
					if (queryParam.needTotal()) {
						RpcContext.getContext().setAttachment(Contants.PAGING_TOTAL, String.valueOf(queryParam.getTotal()));
					}
				}
			}
		}

		// The attachments above must be set before this call to reach the provider.
		Result result = invoker.invoke(invocation);

		if (result != null && result instanceof RpcResult) {
			RpcResult rpcResult = (RpcResult) result;
			if (arguments != null) {
				for (Object object : arguments) {
					if (object != null && object instanceof QueryParam) {
						QueryParam queryParam = (QueryParam) object;
						// The same returned total is applied to every QueryParam argument.
						String totalString = rpcResult.getAttachment(Contants.PAGING_TOTAL);
						// An empty or missing total leaves the QueryParam unchanged, including its
						// flag. For example, total "120" with flag "true" sets total 120 and
						// hasNextPage true; a non-numeric total makes parseInt throw
						// NumberFormatException.
						if (StringUtils.isNotEmpty(totalString)) {
							queryParam.setTotal(Integer.parseInt(totalString));
							String hasNextPageString = rpcResult.getAttachment(Contants.PAGING_HAS_NEXT_PAGE);
							queryParam.setHasNextPage(Boolean.parseBoolean(hasNextPageString));
						}
					}
				}
			}

		}
		return result;
	}
}
