/*
 * Coordinates a Spring-transactional call between two threads that share one
 * TccTransactionThreadInfo, which is registered per thread in a static map. One is a result thread
 * that receives the call. The other is a transaction thread that, when present, runs the call and
 * reports back. Threads with no registered info simply proceed. The result thread decides whether
 * TCC is needed, releases the transaction thread through the need-TCC latch, then waits on the
 * thread latch and later on the result latch for the stored result or exception. At the invoke
 * level that opened the nearest new transaction, whichever thread ran the call sends commit or
 * rollback to TccTransactionCoordinator; the transaction thread then blocks on that TCC
 * transaction's latch and throws if it was marked for rollback.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.dubbo.dispatcher.TccTransactionThreadInfo;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.zk.tx.TccTransactionCoordinator;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 拦截带有@Transactional的方法调用, 在TCC事务线程与TCC结果线程之间协调调用结果,
 * 并根据调用结果向TCC协调者发出提交或回滚指令
 */
public class TccTransactionInterceptor extends TransactionAspectSupport implements MethodInterceptor {
    protected static Logger logger = Logger.getLogger(TccTransactionInterceptor.class);

    /**
     * The key is the Thread object itself, so the result thread and the transaction thread of one
     * call must both be registered with the same info instance. A thread with no entry runs its
     * calls with no TCC handling at all.
     */
    private static Map<Thread, TccTransactionThreadInfo> tccTransactionThreadInfoMap = new ConcurrentHashMap<>(2000);

    public TccTransactionInterceptor() {
        // Attributes are resolved from @Transactional annotations, but invoke reads the attribute
        // of the transaction that Spring has already bound to the thread.
        this.setTransactionAttributeSource(new AnnotationTransactionAttributeSource());
    }

    public void setTransactionTimeout(int transactionTimeout) {

    }

    public static void setTccTransactionThreadInfo(TccTransactionInfo tccTransactionInfo) {
    }

    /**
     * This must run on the thread that will make the call, because the map key is
     * Thread.currentThread().
     */
    public static void setTccTransactionThreadInfo(TccTransactionThreadInfo tccTransactionThreadInfo) {
        tccTransactionThreadInfoMap.put(Thread.currentThread(), tccTransactionThreadInfo);
    }

    public static TccTransactionThreadInfo getTccTransactionThreadInfo() {
        return tccTransactionThreadInfoMap.get(Thread.currentThread());
    }

    /**
     * This must run on the same thread once the call ends; otherwise the static map keeps
     * referencing the entry and its Thread.
     */
    public static void removeTccTransactionThreadInfo() {
        tccTransactionThreadInfoMap.remove(Thread.currentThread());
    }

    /**
     * Behaviour depends on which registered thread is calling. The result thread decides on TCC,
     * then either waits for the transaction thread's outcome or runs the call itself. The
     * transaction thread runs the call and drives commit or rollback at the coordinator.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        /*
         * 当前线程
         */
        Thread currentThread = Thread.currentThread();

        /*
         * TCC事务信息
         */
        TccTransactionThreadInfo tccTransactionThreadInfo = tccTransactionThreadInfoMap.get(currentThread);
        // 本地调用, 不需要TCC, 直接继续执行, 针对在一次调用内子方法的事务处理
        if (tccTransactionThreadInfo == null) {
            // No registered info means a plain local call, so no latch is touched.
            return invocation.proceed();
        }

        Thread tccResultThread = tccTransactionThreadInfo.getTccResultThreadThread();

        /*
         * Spring事务信息
         */
        TransactionInfo txInfo = currentTransactionInfo();
        // These static helpers read the transaction bound by Spring's own transaction advice, so
        // that advice must already wrap this call. currentTransactionStatus throws
        // NoTransactionException when no transaction is bound.
        TransactionStatus transactionStatus = currentTransactionStatus();
        TransactionAttribute txAttr = txInfo.getTransactionAttribute();

        /*
         * 只有每个小事务的开始调用才有机会去获知当前节点是不是一个新的事务提交者
         * 后续根据这个信号是否存在判断是否加回滚,判断是否释放提交信号锁
         */
        if (InvokeInfoHolder.isFirstLocal()) {
            // Only the first call at a local level records whether that level opened a new Spring
            // transaction. A level that joined an existing transaction is dropped from the set,
            // even if an earlier call had added it.
            if (transactionStatus.isNewTransaction()) {
                tccTransactionThreadInfo.getNewTransactionInvokeLevelSet().add(InvokeInfoHolder.getLocal());
            } else {
                tccTransactionThreadInfo.getNewTransactionInvokeLevelSet().remove(InvokeInfoHolder.getLocal());
            }
        }

        /*
         * 标签
         */
        String logLabel;

        /*
         * 当前线程是否是TCC结果线程
         */
        if (currentThread == tccResultThread) {
            logLabel = "【TCC结果线程】";
            log(logLabel, "TccTransactionThreadInfo全貌:" + tccTransactionThreadInfoMap, invocation);
            /*
             * 是否需要TCC事务线程
             */
            if (InvokeInfoHolder.isFirstLocal()) {
                // Nested calls on the result thread skip this, so the decision and the latch
                // countdown happen once per level.
                boolean needTccTransactionThread = needTccTransactionThread(invocation, tccTransactionThreadInfo, txAttr);

                /*
                 * 如果需要TCC事务线程
                 */
                if (needTccTransactionThread) {
                    // needTcc is set before the latch is released, so the waiting transaction
                    // thread sees the decision. handleResult reads the same flag when deciding
                    // whether to flush.
                    tccTransactionThreadInfo.setNeedTcc(true);
                    log(logLabel, "需要TCC", invocation);

                    /*
                     * 释放TCC事务线程, 使其继续执行
                     */
                    tccTransactionThreadInfo.getNeedTccCountDownLatch().countDown();
                    log(logLabel, "激活TCC事务线程", invocation);

                    /*
                     * 等待TCC事务线程准备就绪
                     */
                    try {
                        log(logLabel, "等待TCC事务线程", invocation);
                        // The wait is bounded by the coordinator's transactionTimeout in seconds;
                        // for example, a value of 30 waits at most 30 s for the thread latch.
                        boolean released = tccTransactionThreadInfo.getThreadCountDownLatch().await(TccTransactionCoordinator.get().getConfig().getTransactionTimeout(), TimeUnit.SECONDS);

                        // 超时, 主动回滚, 同时抛出超时异常
                        if (!released) {
                            // On timeout, rollback is sent for the nearest new TCC transaction
                            // before the call fails.
                            TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                            throw new SystemException(logLabel + "等待TCC事务线程超时, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
                        }

                        log(logLabel, "TCC事务线程准备就绪, 继续执行", invocation);
                    } catch (InterruptedException e) {
                        TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                        throw new SystemException(logLabel + "等待TCC事务线程中断, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName(), e);
                    }
                }
                // 不需要TCC事务
                else {
                    // The latch is counted down on this path too, so the transaction thread is
                    // released either way and reads needTcc as false.
                    tccTransactionThreadInfo.setNeedTcc(false);
                    log(logLabel, "不需要TCC, 可能为TCC事务提交者, 不需要激活TCC事务线程", invocation);
                    tccTransactionThreadInfo.getNeedTccCountDownLatch().countDown();
                }
            }
        }

        /*
         * TCC事务线程
         */
        Thread tccTransactionThread = tccTransactionThreadInfo.getTccTransactionThread();

        /*
         * 如果当前线程即不为事务线程也不为结果线程
         */
        if ((tccTransactionThread == null && tccResultThread == null) || (currentThread != tccTransactionThread && currentThread != tccResultThread)) {
            // Both threads being null is already covered by the second clause, because the current
            // thread is never null; any thread other than the two registered ones fails here.
            throw new SystemException("需要TCC, 当前线程既不是TCC事务线程也不是TCC结果线程, 请检查代码, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
        }

        /*
         * 准备好了TCC事务信息的TCC事务线程
         */
        if (currentThread == tccTransactionThread) {

            logLabel = "【TCC事务线程】";
            log(logLabel, "开始执行", invocation);

            // Only the level that opened the nearest new transaction runs the commit protocol.
            // Deeper levels on this thread proceed as plain sub-calls inside that transaction.
            if (!tccTransactionThreadInfo.getNearestNewTransactionInvokeLevel().equals(InvokeInfoHolder.getLocal())) {
                return invocation.proceed();
            }

            /*
             * 处理结果
             */
            TccCommitInfo tccCommitInfo = handleResult(invocation, tccTransactionThreadInfo, transactionStatus, txInfo, "【TCC事务线程】");

            /*
             * 如果需要提交TCC事务
             * 发送提交指令, 然后等待TCC事务提交者的信号
             */
            if (tccCommitInfo.isNeedCommit()) {
                log(logLabel, "需要提交TCC事务", invocation);
                // The commit is sent first; this node then blocks until the TCC transaction's own
                // latch is released or the same timeout expires.
                TccTransactionCoordinator.get().commit(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());

                /*
                 * 本事务结点不是提交者, 需要在提交或回滚之前进行阻塞
                 */
                try {
                    log(logLabel, "本事务结点不是提交者, 等待TCC事物提交者的信号", invocation);
                    boolean released = tccTransactionThreadInfo.getNearestNewTccTransactionInfo().getTccTransactionCountDownLatch().await(TccTransactionCoordinator.get().getConfig().getTransactionTimeout(), TimeUnit.SECONDS);

                    // 超时, 主动回滚, 同时抛出超时异常
                    if (!released) {
                        log(logLabel, "本事务结点不是提交者, 等待TCC事物提交者的信号超时, 提交TCC回滚信号", invocation);
                        TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                        log(logLabel, "本事务结点不是提交者, 等待TCC事物提交者的信号超时, 抛出异常, 由spring回滚事务", invocation);
                        throw new SystemException("事务超时, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
                    }

                    log(logLabel, "本事务结点不是提交者, 接收到TCC事物提交者的信号", invocation);

                    // A released latch with the rollback mark set still fails the call. The
                    // exception lets the enclosing Spring advice undo the local transaction.
                    if (tccTransactionThreadInfo.getNearestNewTccTransactionInfo().isRollback()) {
                        log(logLabel, "本事务结点不是提交者, TCC事物被标记为回滚，准备抛出异常触发回滚", invocation);
                        throw new SystemException("全局事务回滚, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
                    }

                    log(logLabel, "本事务结点不是提交者, TCC事物未被标记回滚, 正常结束，交由spring提交事务", invocation);

                } catch (InterruptedException e) {
                    log(logLabel, "本事务结点不是提交者, 等待TCC事物提交者的信号时TCC事务线程被中断, 提交TCC回滚信号", invocation);
                    TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                    throw new SystemException("事务中断, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
                }

                /*
                 * 如果事务需要被提交, 但方法执行由于其他原因抛出业务异常
                 */
                if (tccCommitInfo.getExcception() != null) {
                    // This is reached when handleResult caught an exception that rollbackOn
                    // rejected. The local work is committed, yet the caller still receives the
                    // exception.
                    log(logLabel, "需要提交TCC事务, 结果处理有异常，抛出", invocation);
                    throw tccCommitInfo.getExcception();
                }
            } else {
                log(logLabel, "不需要提交TCC事务", invocation);

                //如果存在的的话需要提交回滚指令
                if (tccTransactionThreadInfo.getNearestNewTccTransactionInfo() != null) {
                    // When there is no nearest TCC info, handleResult has already forced
                    // needCommit to false and the coordinator has nothing to roll back.
                    log(logLabel, "提交TCC回滚信号", invocation);
                    TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                }

                if (tccCommitInfo.getExcception() != null) {
                    log(logLabel, "结果处理有异常，抛出", invocation);
                    throw tccCommitInfo.getExcception();
                }
            }
            // The call's real result reaches the result thread through setResult in handleResult,
            // so this thread returns null.
            return null;
        }

        /*
         * 准备好TCC事务信息的TCC结果线程
         * 存在TCC事务线程时等待其返回调用结果, 否则自行执行调用并发出提交或回滚指令, 最后返回调用结果
         */
        if (currentThread == tccResultThread) {

            // The label is reassigned because the transaction-thread branch above may have changed
            // it on other paths.
            logLabel = "【TCC结果线程】";
            /*
             * 如果存在TCC事务线程, 由其执行调用, 本线程等待调用结果
             */
            if (tccTransactionThread != null) {

                /*
                 * 等待捕获的方法执行结果
                 */
                try {

                    log(logLabel, "等待TCC事务线程返回调用结果", invocation);
                    // This latch is released by handleResult's finally block on the transaction
                    // thread when isFirstLocal holds, so it also fires when the call threw.
                    boolean released = tccTransactionThreadInfo.getResultCountDownLatch().await(TccTransactionCoordinator.get().getConfig().getTransactionTimeout(), TimeUnit.SECONDS);

                    /*
                     * 等待调用结果超时, 抛出异常
                     */
                    if (!released) {
                        log(logLabel, "等待TCC事务线程返回调用结果超时", invocation);
                        throw new SystemException("事务超时, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal());
                    }

                    /*
                     * 存在异常
                     */
                    if (tccTransactionThreadInfo.getException() != null) {
                        log(logLabel, "TCC事务线程返回调用结果存在异常, 抛出", invocation);
                        // The exception may be the one rollbackOn rejected; by this point the
                        // transaction thread has committed it and rethrown it on its own side.
                        throw tccTransactionThreadInfo.getException();
                    }
                    log(logLabel, "TCC事务线程返回调用结果正常", invocation);
                    return tccTransactionThreadInfo.getResult();
                } catch (InterruptedException e) {
                    log(logLabel, "待TCC事务线程返回调用结果时被中断", invocation);
                    throw new SystemException("事务中断, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal());
                }
            }

            // With no transaction thread, the result thread runs the commit protocol itself.
            // Unlike the transaction thread, it sends commit without waiting on the TCC
            // transaction latch.
            if (!tccTransactionThreadInfo.getNearestNewTransactionInvokeLevel().equals(InvokeInfoHolder.getLocal())) {
                return invocation.proceed();
            }

            /*
             * 处理结果
             */
            TccCommitInfo tccCommitInfo = handleResult(invocation, tccTransactionThreadInfo, transactionStatus, txInfo, "【TCC结果线程】");

            /*
             * 根据处理结果发出TCC提交或回滚指令
             */
            if (tccCommitInfo.isNeedCommit()) {
                log(logLabel, "需要提交TCC事务", invocation);
                TccTransactionCoordinator.get().commit(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
            } else {
                log(logLabel, "不需要提交TCC事务", invocation);
                //如果存在的的话需要提交回滚指令
                if (tccTransactionThreadInfo.getNearestNewTccTransactionInfo() != null) {
                    log(logLabel, "提交TCC回滚信号", invocation);
                    TccTransactionCoordinator.get().rollback(tccTransactionThreadInfo.getNearestNewTccTransactionInfo());
                }
            }

            /*
             * 如果存在捕获的异常, 抛出
             * 返回给上一层
             */
            if (tccTransactionThreadInfo.getException() != null) {
                // The exception is read from the shared info rather than from TccCommitInfo. That
                // way a rollback-only outcome, which handleResult records only in the info, is
                // thrown here as well.
                log(logLabel, "调用结果存在异常, 抛出", invocation);
                throw tccTransactionThreadInfo.getException();
            }

            log(logLabel, "调用结果正常", invocation);
            return tccTransactionThreadInfo.getResult();
        }
        // The thread check above guarantees the current thread is one of the two, and each branch
        // returns or throws. This line is reached only if that invariant changes.
        throw new SystemException("不可达代码, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal());
    }

    /**
     * The flag starts as true and is cleared by each failed condition without returning early, so
     * every reason gets logged. For example, a REQUIRED method in an active, writable transaction,
     * with a started coordinator and a nearest new TCC info, returns true.
     */
    private boolean needTccTransactionThread(MethodInvocation invocation, TccTransactionThreadInfo tccTransactionThreadInfo, TransactionAttribute txAttr) {
        boolean needTccTransactionThread=true;

        /*
         * 标签
         */
        String logLabel = "【TCC结果线程】";
        /*
         * 未配置
         */
        if (TccTransactionCoordinator.get() == null || !TccTransactionCoordinator.get().isStart() || tccTransactionThreadInfo.getNearestNewTccTransactionInfo() == null || TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            // The null check short-circuits before isStart is called, so a missing coordinator
            // never causes a NullPointerException here.
            needTccTransactionThread=false;
            log(logLabel, "TCC未配置或TccTransactionInfo为空(不需要启动TCC)", invocation);
        }
        /*
         * 方法所在的目标类
         */
        Class<?> targetClass = (invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null);

        /*
         * 当前方法是否配置了@Transactional
         */
        if (txAttr == null) {
            needTccTransactionThread=false;
            log(logLabel, "未配置@Transactional, 不需要TCC", invocation);
        }

        /*
         *  如果当前事务未激活或被设置为PROPAGATION_REQUIRES_NEW、PROPAGATION_NOT_SUPPORTED
         */
        if (txAttr != null && (txAttr.getPropagationBehavior() == TransactionDefinition.PROPAGATION_REQUIRES_NEW || !TransactionSynchronizationManager.isActualTransactionActive() || (txAttr.getPropagationBehavior() == TransactionDefinition.PROPAGATION_NOT_SUPPORTED))) {
            // REQUIRES_NEW or NOT_SUPPORTED, or no active physical transaction, means the work is
            // not part of the surrounding transaction, so no transaction thread is used.
            needTccTransactionThread=false;
            log(logLabel, "当前事务未激活或当前事务只读或事务属性被设置为PROPAGATION_REQUIRES_NEW、PROPAGATION_NOT_SUPPORTED, 不需要TCC", invocation);
        }
        return needTccTransactionThread;
    }

    /**
     * Runs the call once and turns the outcome into a commit decision. The result or exception is
     * stored in the shared info for the result thread. The returned TccCommitInfo carries only the
     * exceptions caught here.
     */
    private TccCommitInfo handleResult(MethodInvocation invocation, TccTransactionThreadInfo tccTransactionThreadInfo, TransactionStatus transactionStatus, TransactionInfo txInfo, String logLabel) throws Throwable {

        TccCommitInfo tccCommitInfo = new TccCommitInfo();

        /*
         * 执行方法调用
         */
        try {
            log(logLabel, "开始服务调用", invocation);
            Object result = invocation.proceed();

            /*
             * 需要TCC且当前事务不是只读事务时, 刷新事务
             */
            if (tccTransactionThreadInfo.isNeedTcc() && !TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
                // Flushing sends pending changes to the store now, so write errors surface before
                // the commit decision rather than at Spring's commit.
                transactionStatus.flush();
            }

            /*
             * 如果当前事务为只回滚事务, 本次调用结果不应该被信任, 将异常记录到线程变量
             */
            if (transactionStatus.isRollbackOnly()) {
                // A rollback-only status overrides a normal return. This exception goes only into
                // the shared info, so the transaction-thread branch does not rethrow it but the
                // result thread does.
                Throwable exception = new SystemException(logLabel + "事务被设置为只回滚, 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
                tccTransactionThreadInfo.setException(exception);
                tccCommitInfo.setNeedCommit(false);
                log(logLabel, "事务状态被标记为只回滚, TCC提交信息: " + tccCommitInfo, invocation);
            }
            /*
             * 未捕获异常, 正常执行结果
             */
            else {
                tccTransactionThreadInfo.setResult(result);
                tccCommitInfo.setNeedCommit(true);
                log(logLabel, "服务调用正常执行, TCC提交信息: " + tccCommitInfo, invocation);
            }
        }
        /*
         * 捕获到异常
         */
        catch (Throwable t) {
            log(logLabel, "服务调用异常", invocation);
            // The throwable is kept in both places: TccCommitInfo for the running thread and the
            // shared info for the result thread.
            tccTransactionThreadInfo.setException(t);
            tccCommitInfo.setExcception(t);

            /*
             * 该异常需要触发spring回滚
             */
            if (txInfo.getTransactionAttribute().rollbackOn(t)) {
                tccCommitInfo.setNeedCommit(false);
                log(logLabel, "服务调用异常, 回滚, TCC提交信息: " + tccCommitInfo, invocation);
            }
            /*
             * 该异常不需要触发spring回滚
             */
            else {
                tccCommitInfo.setNeedCommit(true);
                log(logLabel, "服务调用异常, 正常提交, TCC提交信息: " + tccCommitInfo, invocation);
            }
        }
        /*
         * 调用结束后激活结果线程
         * 只有小事务的第一个调用结束时才发出信号, 其余都是子方法
         * 在finally下进行, 即使是异常等情况也能激活
         */
        finally {
            log(logLabel, "服务调用完成, 激活结果线程", invocation);
            // Only the first call at a local level releases the result latch, so sub-method calls
            // cannot release the result thread early.
            if (InvokeInfoHolder.isFirstLocal()) {
                tccTransactionThreadInfo.getResultCountDownLatch().countDown();
            }
        }

        /*
         * 如果不是一个独立事务，则不需要提交或回滚
         */
        if (!transactionStatus.isNewTransaction()) {
            // These overrides run after the outcome is recorded. For example, a successful
            // REQUIRED method that joined an outer transaction ends with needCommit false, and the
            // caller then sends rollback if a nearest TCC info exists.
            tccCommitInfo.setNeedCommit(false);
        }

        /*
          如果并没有事务的提交者信息
         */
        if (tccTransactionThreadInfo.getNearestNewTccTransactionInfo() == null) {
            tccCommitInfo.setNeedCommit(false);
        }
        return tccCommitInfo;
    }

    private void log(String logLabel, String msg, MethodInvocation invocation) {
        // The guard skips building the message string when INFO logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(logLabel + msg + ", 调用层次：" + InvokeInfoHolder.get() + "/" + InvokeInfoHolder.getLocal() + ", 调用方法: " + invocation.getMethod().getName());
        }
    }
}
