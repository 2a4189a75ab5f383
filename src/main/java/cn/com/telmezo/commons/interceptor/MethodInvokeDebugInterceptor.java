/*
 * Times each intercepted call and logs one line for it unless the target class and method name are
 * in the ignore list. The line carries the elapsed milliseconds, the arguments as JSON, and either
 * the size of a Collection or Map result or an exception marker. It is prefixed with distributed
 * transaction ids when the call sits at the level that opened the nearest new TCC transaction. The
 * line is logged at error on exception, info below warnTime and warn otherwise. limitJSONLength
 * trims long String fields of IamParam objects in place.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.iam.IamParam;
import cn.com.telmezo.commons.web.util.GsonHolder;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class MethodInvokeDebugInterceptor implements MethodInterceptor {
	private static final Gson gson  =GsonHolder.get().getBuilder().create();
	
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Thresholds are in milliseconds; stringLengthLimit is the longest String that limitJSONLength
	 * keeps.
	 */
	private int warnTime = 100;
	private int errorTime = 2000;
	private int stringLengthLimit = 500;
	/**
	 * Entries have the form fully.qualified.ClassName.methodName and are matched against the
	 * target's runtime class.
	 */
	private List<String> ignoreMethodNames = new ArrayList<String>();

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		long startTime = System.currentTimeMillis();
		int count = 0;
		// Starts true and is cleared only after proceed returns, so a call that throws is logged
		// as failed while its exception still propagates.
		boolean hasException = true;
		try {
			Object result = invocation.proceed();
			hasException = false;
			// count stays 0 for a null result and for any result that is neither a Collection nor
			// a Map.
			if (result != null) {
				if (result instanceof Collection) {
					count = ((Collection<?>) result).size();
				} else if (result instanceof Map) {
					count = ((Map<?, ?>) result).size();
				}
			}
			return result;
		} finally {
			if (!ignoreMethodNames.contains(invocation.getThis().getClass().getName() + "."+ invocation.getMethod().getName())) {
				printLog(invocation, count, startTime, hasException);
			}
		}
	}

	private void printLog(MethodInvocation invocation, int count, long startTime,boolean hasException) {
		// With the defaults, a 50 ms call logs at info, while 150 ms and 3000 ms calls both log at
		// warn; a failed call logs at error whatever its time.
		long time = System.currentTimeMillis() - startTime;
		if (hasException) {
			logger.error(this.getMsg(invocation, count, time, hasException));
		} else if (time < warnTime) {
			// Info messages are built only when info is enabled, since getMsg serializes every
			// argument.
			if (logger.isInfoEnabled()) {
				logger.info(this.getMsg(invocation, count, time, hasException));
			}
		} else if (time < errorTime) {
			logger.warn(this.getMsg(invocation, count, time, hasException));
		} else {
			logger.warn(this.getMsg(invocation, count, time, hasException));
		}
	}

	public String getMsg(MethodInvocation invocation, int count, long time,boolean hasException) {
		StringBuilder sb = new StringBuilder(512);
		// The transaction prefix is added only when four things hold: a coordinator exists, thread
		// info exists, the current local invoke level equals the nearest new transaction's level,
		// and that transaction has a non-empty distributed id.
		if(TccTransactionCoordinator.get() != null
				&& TccTransactionInterceptor.getTccTransactionThreadInfo() != null
				&& InvokeInfoHolder.getLocal().equals(TccTransactionInterceptor.getTccTransactionThreadInfo().getNearestNewTransactionInvokeLevelWidthoutException())
				&& TccTransactionInterceptor.getTccTransactionThreadInfo().getNearestNewTransactionInvokeLevel().equals(InvokeInfoHolder.getLocal())){
					if (TccTransactionInterceptor.getTccTransactionThreadInfo().getNearestNewTccTransactionInfo() != null
							&& StringUtils.isNotEmpty(TccTransactionInterceptor.getTccTransactionThreadInfo().getNearestNewTccTransactionInfo().getDistributedTransactionId())){
						TccTransactionThreadInfo tccTransactionThreadInfo = TccTransactionInterceptor.getTccTransactionThreadInfo();
						if(tccTransactionThreadInfo != null){
							TccTransactionInfo nearestNewTccTransactionInfo = tccTransactionThreadInfo.getNearestNewTccTransactionInfo() ;
							if(nearestNewTccTransactionInfo != null 
									&& tccTransactionThreadInfo.getNearestNewTransactionInvokeLevel().equals(InvokeInfoHolder.getLocal())){
								sb.append("DTX_ID: ");
								sb.append(nearestNewTccTransactionInfo.getDistributedTransactionId());
								sb.append(", DTX_NODE: ");
								sb.append(nearestNewTccTransactionInfo.getTxNodeId());
								sb.append(", ");
							}
						}
					}
		}
		sb.append("类: ");
		sb.append(invocation.getThis().getClass().getSimpleName());
		sb.append(", 方法: ");
		sb.append(invocation.getMethod().getName());
		sb.append(", 耗时: ");
		sb.append(time);
		sb.append("ms, 参数: ");
		sb.append(Functions.printArray(invocation.getArguments(), new Functions.PrintCallback() {
			public String toPrint(Object obj) {
				return gson.toJson(obj);
			}
		}));
		if (hasException) {
			sb.append(", 【有异常】");
		} else {
			sb.append(", 数量: ");
			sb.append(count);
		}
		return sb.toString();
	}

	/**
	 * Walks only the fields declared on obj's own class. Any String longer than stringLengthLimit
	 * is replaced with a placeholder, and the walk recurses into IamParam fields and into IamParam
	 * elements of Collection fields. Reflection errors are printed and the walk moves on. For
	 * example, with the limit at 500, a 600-character field is replaced and a 500-character one is
	 * kept.
	 */
	private void limitJSONLength(Object obj) {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			Class<?> fieldClazz = field.getType();
			if (fieldClazz.equals(String.class)) {
				try {
					Object value = field.get(obj);
					if (value != null && String.class.equals(value.getClass()) && ((String) value).length() > this.stringLengthLimit) {
						field.set(obj, "【已忽略】");
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (IamParam.class.isAssignableFrom(fieldClazz)) {
				try {
					Object value = field.get(obj);
					if (value != null) {
						this.limitJSONLength(value);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (Collection.class.isAssignableFrom(fieldClazz)) {
				try {
					Object value = field.get(obj);
					if (value != null) {
						Collection<?> col = (Collection<?>) value;
						for (Object object : col) {
							if (object != null && IamParam.class.isAssignableFrom(object.getClass())) {
								limitJSONLength(object);
							}
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * These setters ignore values of 0 or less, keeping the defaults of 100, 2000 and 500.
	 */
	public void setWarnTime(int warnTime) {
		if (warnTime > 0) {
			this.warnTime = warnTime;
		}
	}

	public void setErrorTime(int errorTime) {
		if (errorTime > 0) {
			this.errorTime = errorTime;
		}
	}

	public void setStringLengthLimit(int stringLengthLimit) {
		if (stringLengthLimit > 0) {
			this.stringLengthLimit = stringLengthLimit;
		}
	}

	/**
	 * A null list is ignored; otherwise the given list itself is used for lookups.
	 */
	public void setIgnoreMethodNames(List<String> ignoreMethodNames) {
		if (ignoreMethodNames != null) {
			this.ignoreMethodNames = ignoreMethodNames;
		}
	}
}
