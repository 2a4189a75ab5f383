/*
 * Attaches the current distributed TCC transaction to an outgoing Dubbo call. When a coordinator
 * exists and the thread has transaction info from TccTransactionInterceptor, it reuses the nearest
 * new transaction or asks the coordinator to create one and caches it. It then sends that
 * transaction's address and id as attachments for the provider filter to restore.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo 分布式事务consumer端过滤器
 */
public class TccTransactionConsumerDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain chain, DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		if (TccTransactionCoordinator.get() != null) {
			if (TccTransactionInterceptor.getTccTransactionThreadInfo() != null) {
				TccTransactionInfo currentTccTransactionInfo = TccTransactionInterceptor.getTccTransactionThreadInfo().getNearestNewTccTransactionInfo();
				// Creating the transaction here and caching it means later calls made with the
				// same thread info reuse it instead of creating another.
				if (currentTccTransactionInfo == null) {
					currentTccTransactionInfo = TccTransactionCoordinator.get().createDistributeTransaction();
					if (currentTccTransactionInfo != null) {
						TccTransactionInterceptor.getTccTransactionThreadInfo().setNearestNewTccTransactionInfo(currentTccTransactionInfo);
					}
				}
				// If creation returns null, no attachments are set and the call proceeds without
				// transaction info.
				if (currentTccTransactionInfo != null) {
					RpcContext.getContext().setAttachment(Contants.TX_INFO_CURRENT_ADDRESS, currentTccTransactionInfo.getCurrentAddress());
					RpcContext.getContext().setAttachment(Contants.TX_INFO_DISTRIBUTED_TRANSACTION_ID, currentTccTransactionInfo.getDistributedTransactionId());
				}
			}
		}
		return chain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
