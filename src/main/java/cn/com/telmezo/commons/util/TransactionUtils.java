/*
 * Runs callbacks inside programmatic Spring transactions taken from the bean named
 * transactionManager. Each method starts a transaction, invokes the callback, commits and returns
 * the callback's result. On an exception the shared handler commits and returns null for
 * PromptException, and otherwise rolls back or commits before throwing SystemException. The
 * overload taking AfterCommitHandleExceptionCallback instead rolls back and returns that
 * callback's result.
 */
package cn.com.telmezo.commons.util;

import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.spring.SpringServiceFactory;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionUtils {
	
	/**
	 * 事务执行失败后调用的回调方法，方法执行时事务已回滚。
	 *
	 * @param <T>
	 */
	public static interface AfterCommitHandleExceptionCallback<T> {
		/**
		 * 回调方法。
		 */
		public T invoke();
	}
	
	/**
	 * 事务执行结果可能失败的回调方法。方法执行时事务还未提交。
	 *
	 * @param <T>
	 */
	public static interface BeforeCommitCallback<T> {
		/**
		 * 回调方法。
		 */
		public T invoke();
	}
	
	/**
	 * 事务提交后执行的回调方法。
	 */
	public static interface AfterCommitCallback {
		/**
		 * 回调方法，方法执行时事务已提交。
		 */
		public void invoke();
	}
	
	
	/**
	 * <p>在只读事务里执行回调。<br>
	 * 
	 * 回调内部内发生错误时，事务将滚回。回调执行成功事务最终将被提交。<br> 
	 * 
	 * 默认的事务隔离级别是适配器的默认隔离级
	 *
	 * @param <T>
	 * @param callback
	 * @return
	 */
	public static <T> T executeInReadOnlyTransaction(final BeforeCommitCallback<T> callback) {
		// The manager is looked up on every call, by type and bean name.
		PlatformTransactionManager transactionManager = SpringServiceFactory.get().getService(PlatformTransactionManager.class, "transactionManager");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// REQUIRED joins a transaction already open on the calling thread, so the commit below
		// only ends the transaction when this call began it.
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
		def.setReadOnly(true);
		// getTransaction sits outside the try, so a failure to begin propagates as is rather than
		// through the handler.
		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			T t = callback.invoke();
			// If commit itself throws, Spring has already marked the status completed, which is
			// why the handler checks isCompleted before committing or rolling back.
			transactionManager.commit(status);
			return t;
		} catch (Exception e) {
			// The handler either returns null or throws, so null is the only value returned on
			// this path.
			return (T) handleTransactionAfterException(transactionManager, status, e);
		}
	}
	
	/**
	 * <p>在读写事务里执行回调。 <br>
	 * 该方法使新事务启动,并且如果已存在一个事务，则将暂停当前事务。<br>
	 * 
	 * 回调内部内发生错误时，事务将滚回。  回调执行成功事务最终将被提交。<br> 
	 * 
	 * 默认的事务隔离级别是适配器的默认隔离级。
	 * 
	 * @param <T>
	 * @param callback
	 * @return
	 */
	public static <T> T executeInNewTransaction(final BeforeCommitCallback<T> callback) {
		PlatformTransactionManager transactionManager = SpringServiceFactory.get().getService(PlatformTransactionManager.class, "transactionManager");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// REQUIRES_NEW suspends any caller transaction and resumes it once this one completes.
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			T t = callback.invoke();
			transactionManager.commit(status);
			return t;
		} catch (Exception e) {
			return (T) handleTransactionAfterException(transactionManager, status, e);
		}
	}

	/**
	 * <p>在新的读写事务里执行回调，事务提交后再执行afterCommitCallback。<br>
	 *
	 * @param beforeCommitCallback
	 * @param afterCommitCallback
	 * @param <T>
	 * @return
	 */
	public static <T> T executeInNewTransaction(final BeforeCommitCallback<T> beforeCommitCallback, final AfterCommitCallback afterCommitCallback) {
		PlatformTransactionManager transactionManager = SpringServiceFactory.get().getService(PlatformTransactionManager.class, "transactionManager");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			T t = beforeCommitCallback.invoke();
			transactionManager.commit(status);
			// This runs inside the try after the commit, so if it throws, the status is already
			// completed and the handler only maps the exception; the committed work stays.
			afterCommitCallback.invoke();
			return t;
		} catch (Exception e) {
			return (T) handleTransactionAfterException(transactionManager, status, e);
		}
	}

	/**
	 * <p>在新的读写事务里执行回调，发生异常时回滚事务并调用afterCommitHandleExceptionCallback，返回其结果。<br>
	 *
	 * @param beforeCommitCallback
	 * @param afterCommitHandleExceptionCallback
	 * @param <T>
	 * @return
	 */
	public static <T> T executeInNewTransaction(final BeforeCommitCallback<T> beforeCommitCallback, final AfterCommitHandleExceptionCallback<T> afterCommitHandleExceptionCallback) {
		PlatformTransactionManager transactionManager = SpringServiceFactory.get().getService(PlatformTransactionManager.class, "transactionManager");
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			T t = beforeCommitCallback.invoke();
			transactionManager.commit(status);
			return t;
		} catch (Exception e) {
			// The exception callback runs after the rollback. e is not rethrown, and an exception
			// thrown by the callback itself escapes unwrapped.
			if(! status.isCompleted()) transactionManager.rollback(status);
			final T t = afterCommitHandleExceptionCallback.invoke();
			// the status is already completed after the rollback above
			if(! status.isCompleted()) transactionManager.commit(status);
			return t;
		}
	}
	
	/**
	 * 当执行过程中发生的异常处理。只有消费未知异常抛出，其余都视为正常逻辑处理。
	 *
	 * @param transactionManager
	 * @param status
	 * @param e 
	 */
	private static Object handleTransactionAfterException(PlatformTransactionManager transactionManager, TransactionStatus status, Exception e) {
		// PromptException counts as a normal outcome: the work done so far is committed and the
		// caller receives null.
		if (e instanceof PromptException) {
			if (! status.isCompleted()) {
				transactionManager.commit(status);
			}
			return null;
		} else {
			if (! status.isCompleted()) {
				// A rollback-only mark takes precedence over the exception type.
				if (status.isRollbackOnly()) {
					transactionManager.rollback(status);
				} else {
					// Unchecked exceptions roll back while checked ones commit. For example, a
					// callback that throws IOException commits and then surfaces as a
					// SystemException wrapping it.
					if (e instanceof RuntimeException) {
						transactionManager.rollback(status);
					} else {
						transactionManager.commit(status);
					}
				}
			}
			throw new SystemException(e);
		}
	}
}
