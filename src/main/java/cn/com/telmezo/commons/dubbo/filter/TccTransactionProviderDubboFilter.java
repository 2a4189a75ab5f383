/*
 * Restores the TCC transaction context on the provider side from the address and id attachments
 * written by the consumer filter. It acts only when a coordinator exists and the current thread is
 * the one recorded in the interceptor's thread info. A pair with only one half set cancels TCC and
 * fails the call; a full pair is turned into transaction info by the coordinator and stored in the
 * thread info.
 */
package cn.com.telmezo.commons.dubbo.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * dubbo 分布式事务provider端过滤器
 */
public class TccTransactionProviderDubboFilter implements DubboFilter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation, DubboFilterChain chain, DubboFilterInvocation dubboFilterInvocation) throws RpcException {
		// Calls on any other thread skip restoration and run the chain unchanged.
		if (TccTransactionCoordinator.get() != null
				&& Thread.currentThread() == TccTransactionInterceptor.getTccTransactionThreadInfo().getTccResultThreadThread()) {
			String currentAddress = RpcContext.getContext().getAttachment(Contants.TX_INFO_CURRENT_ADDRESS);
			String distributedTransactionId = RpcContext.getContext().getAttachment(Contants.TX_INFO_DISTRIBUTED_TRANSACTION_ID);
			if ((StringUtils.isNotEmpty(currentAddress) && StringUtils.isEmpty(distributedTransactionId))
					|| (StringUtils.isEmpty(currentAddress) && StringUtils.isNotEmpty(distributedTransactionId))) {
//				事务信息只有一半，取消tcc并报错
				TccTransactionInterceptor.getTccTransactionThreadInfo().setNeedTcc(false);
				// Counting down after setting the flag lets any thread waiting on this latch see
				// needTcc as false; it has to happen before the throw, which ends this method.
				TccTransactionInterceptor.getTccTransactionThreadInfo().getNeedTccCountDownLatch().countDown();
				throw new SystemException("事务信息不完整，currentAddress：" + currentAddress + "，distributedTransactionId：" + distributedTransactionId);
			}
			// Both values empty means a call outside a transaction, and nothing is restored.
			if (StringUtils.isNotEmpty(currentAddress) && StringUtils.isNotEmpty(distributedTransactionId)) {
				// The invoked method name is passed to the coordinator along with the pair.
				TccTransactionInfo originalTccTransactionInfo = TccTransactionCoordinator.get().revertCurrentTccTransactionInfo(currentAddress, distributedTransactionId, invocation.getMethodName());
				TccTransactionInterceptor.getTccTransactionThreadInfo().revertTccTransactionInfo(originalTccTransactionInfo);
			}
		}
		return chain.doFilter(invoker, invocation, dubboFilterInvocation);
	}

}
