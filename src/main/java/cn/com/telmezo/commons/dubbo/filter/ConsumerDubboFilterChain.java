/*
 * Chain whose filter list is the consumer list held by the DubboFilterFactory instance that
 * registered itself in its init method.
 */
package cn.com.telmezo.commons.dubbo.filter;

import java.util.List;

/**
 * dubbo框架的消费者过滤器
 *
 */
public class ConsumerDubboFilterChain extends DefaultDubboFilterChain {

	@Override
	public List<DubboFilter> getFilters() {
		return DubboFilterFactory.get().getConsumerDubboFilters();
	}

}
