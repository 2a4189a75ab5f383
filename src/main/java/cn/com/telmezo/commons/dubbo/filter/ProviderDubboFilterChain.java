/*
 * Provider-side chain that inherits its chaining logic and takes its filter list from the
 * factory's provider filters.
 */
package cn.com.telmezo.commons.dubbo.filter;

import java.util.List;

/**
 * dubbo provider端过滤链
 */
public class ProviderDubboFilterChain extends DefaultDubboFilterChain {

	@Override
	public List<DubboFilter> getFilters() {
		return DubboFilterFactory.get().getProviderDubboFilters();
	}

}
