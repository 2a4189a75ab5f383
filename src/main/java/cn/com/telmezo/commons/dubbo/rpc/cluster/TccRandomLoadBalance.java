/*
 * Random load balancing that keeps every call made under one TCC distributed transaction on one
 * provider. The thread's transaction info from TccTransactionInterceptor supplies the transaction
 * id, creating the transaction through TccTransactionCoordinator when the thread has none yet. The
 * coordinator's shared invoker map, keyed by that id, holds the first pick, and later picks for
 * the same id reuse it. Calls outside a transaction fall back to plain random selection.
 */
package cn.com.telmezo.commons.dubbo.rpc.cluster;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.interceptor.TccTransactionInterceptor;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.cluster.loadbalance.RandomLoadBalance;

import java.util.List;

public class TccRandomLoadBalance extends RandomLoadBalance {

	@Override
	protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		Invoker<T> invoker = null;
		TccTransactionThreadInfo tccTransactionThreadInfo = TccTransactionInterceptor.getTccTransactionThreadInfo();
		if (tccTransactionThreadInfo != null) {
			TccTransactionInfo nearestNewTccTransactionInfo = tccTransactionThreadInfo.getNearestNewTccTransactionInfo();
			// The first call of a transaction is picked here, before TccTransactionConsumerDubboFilter
			// runs: the transaction is created now, so that the filter finds it and the pick is stored.
			if (nearestNewTccTransactionInfo == null && TccTransactionCoordinator.get() != null) {
				nearestNewTccTransactionInfo = TccTransactionCoordinator.get().createDistributeTransaction();
				if (nearestNewTccTransactionInfo != null) {
					tccTransactionThreadInfo.setNearestNewTccTransactionInfo(nearestNewTccTransactionInfo);
				}
			}
			if (nearestNewTccTransactionInfo != null) {
				String txId = nearestNewTccTransactionInfo.getDistributedTransactionId();
				if (StringUtils.isNotEmpty(txId)) {
					// An invoker already stored for this id wins over the random pick, and
					// putIfAbsent keeps the first stored invoker if another thread stored one in
					// between.
					invoker = (Invoker<T>) TccTransactionCoordinator.getInvokerMap().getOrDefault(txId, super.doSelect(invokers, url, invocation));
					TccTransactionCoordinator.getInvokerMap().putIfAbsent(txId, invoker);
				}
			}
		}
		// Reached with null when there is no thread info, no transaction or an empty id.
		return invoker != null ? invoker : super.doSelect(invokers, url, invocation);
	}

}
