/*
 * Holds the root Spring context that Spring injects, plus any child contexts registered later,
 * behind a static instance. Lookups by type or by name try the root first, then each child in
 * registration order. If none has a match, the root is asked once more so that Spring's own
 * not-found exception is thrown.
 */
package cn.com.telmezo.commons.spring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文的Bean,按类型或名称先在根上下文、再在子上下文(如DispatcherServlet的上下文)中查找服务
 */
public class SpringServiceFactory implements ApplicationContextAware {

	private static SpringServiceFactory instance;

	private ApplicationContext applicationContext;

	private final List<ApplicationContext> childrenApplicationContexts = new CopyOnWriteArrayList<>();

	/**
	 * Every construction overwrites the static instance, so when several are created get() returns
	 * the last one.
	 */
	public SpringServiceFactory() {
		instance = this;
	}

	public static SpringServiceFactory get() {
		return instance;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void addChildrenApplicationContext(ApplicationContext childApplicationContext) {
		// Null and already-registered contexts are ignored, so registering the same child twice
		// does not make it searched twice.
		if (childApplicationContext != null && !childrenApplicationContexts.contains(childApplicationContext)) {
			childrenApplicationContexts.add(childApplicationContext);
		}
	}

	public <T> T getService(Class<T> clazz) {
		// getBeanNamesForType only checks, without creating beans; for example, a controller type
		// missing from the root but defined in a child is found by the loop below.
		if (applicationContext.getBeanNamesForType(clazz).length > 0) {
			return applicationContext.getBean(clazz);
		}
		for (ApplicationContext child : childrenApplicationContexts) {
			if (child.getBeanNamesForType(clazz).length > 0) {
				return child.getBean(clazz);
			}
		}
		// Reached only when no context has a bean of this type; the root call then throws Spring's
		// not-found exception.
		return applicationContext.getBean(clazz);
	}

	public <T> T getService(Class<T> clazz, String name) {
		// containsBean matches names and aliases; the type is checked only by getBean, which
		// throws if the named bean has another type.
		if (applicationContext.containsBean(name)) {
			return applicationContext.getBean(name, clazz);
		}
		for (ApplicationContext child : childrenApplicationContexts) {
			if (child.containsBean(name)) {
				return child.getBean(name, clazz);
			}
		}
		return applicationContext.getBean(name, clazz);
	}
}
