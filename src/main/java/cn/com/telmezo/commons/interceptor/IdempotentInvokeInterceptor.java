/*
 * Lets concurrent outermost calls of one method share a single execution when their
 * IdempotentCondition yields equal keys. The condition class comes from the @Idempotent annotation
 * on the interface or implementing method, or else from a configured default class name. With
 * neither, or with a null key, the call simply proceeds. A static map holds one WaitingResult per
 * method and key: the first caller to take its lock runs the method and stores the outcome,
 * callers that entered meanwhile reuse it, and the last one out resets it.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.interceptor.annotation.Idempotent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

public class IdempotentInvokeInterceptor implements MethodInterceptor {
	protected Logger logger = Logger.getLogger(this.getClass()) ;
	/**
	 * Static, so every interceptor instance shares the entries; the inner maps compare keys with
	 * equals and hashCode.
	 */
	private static final Map<Method, Map<Object ,WaitingResult>> sameInvokeMap = new ConcurrentHashMap<Method, Map<Object ,WaitingResult>>(1000,0.75f,2000) ;
	private String defaultIdempotentConditionClazzName;


	public void setDefaultIdempotentConditionClazzName(
			String defaultIdempotentConditionClazzName) {
		this.defaultIdempotentConditionClazzName = defaultIdempotentConditionClazzName;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Idempotent idempotentAnnotation = invocation.getMethod().getAnnotation(Idempotent.class) ;
		// invocation.getMethod() may be the interface method, so when it lacks the annotation the
		// same name and parameter types are looked up on the target's runtime class.
		if(idempotentAnnotation == null){
			Method implementedMethod = ClassUtils.getMethod(invocation.getThis().getClass(), invocation.getMethod().getName(), invocation.getMethod().getParameterTypes());
			idempotentAnnotation = implementedMethod.getAnnotation(Idempotent.class) ;
		}
		Class<? extends IdempotentCondition> clazz = null ;
		if(idempotentAnnotation != null){
			clazz = idempotentAnnotation.value() ;
		}
		if(idempotentAnnotation == null && StringUtils.isNotEmpty(defaultIdempotentConditionClazzName)){
			clazz = (Class<? extends IdempotentCondition>)Class.forName(defaultIdempotentConditionClazzName) ;
		}
		if(clazz != null){
			// A new condition is made for each call with the no-argument constructor, so its key
			// is derived from this invocation only.
			IdempotentCondition condition = clazz.newInstance() ;
			condition.setMethodInvocation(invocation) ;
			if(InvokeInfoHolder.isFirst()){
				WaitingResult waitingResult = getWaitingResult(invocation.getMethod(), condition) ;
				
				if(waitingResult == null){
					return invocation.proceed() ;
				}

				if(logger.isInfoEnabled()){
					logger.info("获取的等待结果对象：" + waitingResult) ;
				}

				// concurrent calls with the same key share the result of the first one to finish
				boolean hasUnlock = true ;
				// hasUnlock is true whenever this thread does not hold the lock, so the finally
				// block takes the lock again before updating the counter and releases it exactly
				// once on every path.
				try{
					// The caller is counted before it waits, so callers queued behind the runner
					// keep the outcome until they have read it. For example, A and B arrive with
					// key k and the count reaches 2; A runs the method, B then finds the stored
					// outcome, and when the count falls back to 0 the entry is reset.
					waitingResult.waitingResultCount.incrementAndGet() ;
					waitingResult.lock.lock() ;
					hasUnlock = false ;
					
					// A later caller releases the lock at once and then rethrows the stored
					// exception or returns a copy rebuilt from the stored bytes. A null result
					// stores no bytes, so null is returned.
					if(waitingResult.someOneHasFinished){
						waitingResult.lock.unlock() ;
						hasUnlock = true ;
						if(waitingResult.exception != null){
							throw waitingResult.exception ;
						}
						if(waitingResult.serializedResult != null){
							return Functions.deserialize(Object.class, waitingResult.serializedResult) ;
						}
						return null ;
					}
					
					if(logger.isInfoEnabled() && waitingResult.waitingResultCount.get() > 1){
						logger.info("我是取结果的线程：" + Thread.currentThread().getName()) ;
					}
					
					try{
						waitingResult.result = invocation.proceed() ;
						if(waitingResult.result != null){
							// Serialized under the lock, so every caller, this one included, returns
							// a value rebuilt from the same bytes, or the serialization failure.
							waitingResult.serializedResult = Functions.serialize(waitingResult.result) ;
						}
					}catch(Throwable t){
						// The throwable is stored rather than thrown here, so the finished flag is
						// set and the lock released before this caller rethrows it below.
						waitingResult.exception = t ;
					}finally{
						waitingResult.someOneHasFinished = true ;
					}
					
					waitingResult.lock.unlock() ;
					hasUnlock = true ;
					
					if(waitingResult.exception != null){
						throw waitingResult.exception ;
					}
					if(waitingResult.serializedResult != null){
						return Functions.deserialize(Object.class, waitingResult.serializedResult) ;
					}
					return null ;
				}finally{
					if(hasUnlock){
						waitingResult.lock.lock() ;
					}
					// The last caller out clears the outcome under the lock, so the next call with
					// this key runs the method again and keeps what it stores.
					if(waitingResult.waitingResultCount.decrementAndGet() == 0){
						waitingResult.someOneHasFinished = false ;
						waitingResult.result = null ;
						waitingResult.exception = null ;
						waitingResult.serializedResult = null ;
					}
					waitingResult.lock.unlock() ;
				}
			}else{
				return invocation.proceed() ;
			}
		}else{
			return invocation.proceed() ;
		}

	}
	
	/**
	 * Creation is double-checked under a lock on the enclosing map, so concurrent first calls for
	 * a method or key end up with one shared object. A null key returns null, though the method's
	 * inner map is still created.
	 */
	private WaitingResult getWaitingResult(Method method,IdempotentCondition codition){
		Map<Object ,WaitingResult> map = sameInvokeMap.get(method) ;
		if(map == null){
			synchronized (sameInvokeMap) {
				map = sameInvokeMap.get(method);
				if(map == null){
					map = new ConcurrentHashMap<Object, WaitingResult>(1000,0.75f,2000) ;
					sameInvokeMap.put(method, map) ;
				}
			}
		}
		Object key = codition.getKey() ;
		if(key == null){
			return null ;
		}
		WaitingResult waitingResult = map.get(key) ;
		if(waitingResult == null){
			synchronized (map) {
				waitingResult = map.get(codition.getKey());
				if(waitingResult == null){
					waitingResult = new WaitingResult() ;
					waitingResult.lock = new ReentrantLock() ;
					map.put(key, waitingResult) ;
				}
			}
		}
		return waitingResult ;
	}
	
	/**
	 * Holds the state for one key: the lock serializes callers, the counter tracks callers between
	 * entry and exit, and the remaining fields hold the run's outcome.
	 */
	private static class WaitingResult{
		public ReentrantLock lock ;
		public AtomicInteger waitingResultCount = new AtomicInteger(0) ;
		public volatile boolean someOneHasFinished = false ;
		public volatile Throwable exception ;
		public Object result ;
		public volatile byte[] serializedResult ;
	}
}
