package cn.com.telmezo.commons.datasource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 按方法上的@DataSource切换数据源: 调用前设置DynamicDataSourceHolder的key, 调用后恢复原来的key;
 * 最高优先级, 在事务取得连接之前执行
 */
public class DataSourceInterceptor implements MethodInterceptor, Ordered {

	@Override
	public int getOrder() {
		return HIGHEST_PRECEDENCE;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// The proxy may report the interface method, so the annotation is looked up on the target
		// class's method and the methods it implements.
		DataSource dataSource = AnnotationUtils.findAnnotation(AopUtils.getMostSpecificMethod(invocation.getMethod(), invocation.getThis().getClass()), DataSource.class);
		if (dataSource == null) {
			return invocation.proceed();
		}
		String previous = DynamicDataSourceHolder.getDataSouce();
		// The finally block puts the previous key back, or clears it, whether the call returns or
		// throws.
		try {
			DynamicDataSourceHolder.setDataSouce(dataSource.value());
			return invocation.proceed();
		} finally {
			if (previous == null) {
				DynamicDataSourceHolder.clearDataSouce();
			} else {
				DynamicDataSourceHolder.setDataSouce(previous);
			}
		}
	}
}
