/*
 * Holds the consumer and provider DubboFilter lists and publishes itself as a static instance once
 * its @PostConstruct init runs. The chain classes read the lists through get().
 */
package cn.com.telmezo.commons.dubbo.filter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

/**
 * dubbo框架的框架过滤器工厂
 *
 */
public class DubboFilterFactory {

	private static DubboFilterFactory factory;

	private List<DubboFilter> consumerDubboFilters = new ArrayList<DubboFilter>();

	private List<DubboFilter> providerDubboFilters = new ArrayList<DubboFilter>();

	/**
	 * Returns null until init has run on an instance.
	 */
	public static DubboFilterFactory get() {
		return factory;
	}

	@PostConstruct
	public void init() {
		// If several instances run init, the last one wins.
		factory = this;
	}

	public List<DubboFilter> getConsumerDubboFilters() {
		return consumerDubboFilters;
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setConsumerDubboFilters(List<DubboFilter> consumerDubboFilters) {
		this.consumerDubboFilters = consumerDubboFilters;
	}

	public List<DubboFilter> getProviderDubboFilters() {
		return providerDubboFilters;
	}

	public void setProviderDubboFilters(List<DubboFilter> providerDubboFilters) {
		this.providerDubboFilters = providerDubboFilters;
	}
}
