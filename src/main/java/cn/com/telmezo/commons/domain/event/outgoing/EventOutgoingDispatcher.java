/*
 * Sends stored events to an external outgoing handler using three daemon threads that share one
 * priority queue. Entries reach the queue in two ways: OutgoingEvent instances delivered by the
 * local EventDispatcher, and a periodic pull from the store handler that runs only while a
 * distributed lock keyed by the cluster name is held. The outgoing thread takes each entry, calls
 * beforeOutgoing, and then passes an OutgoingInfo to the handler. Failures other than
 * PromptException go into a lock-guarded waiting list, and the put-back thread moves that list
 * back into the queue every putBackInterval seconds. init publishes the instance as the static
 * singleton and starts everything, either at once or after startupDelay seconds.
 */
package cn.com.telmezo.commons.domain.event.outgoing;

import cn.com.telmezo.commons.domain.event.Event;
import cn.com.telmezo.commons.domain.event.EventDispatcher;
import cn.com.telmezo.commons.domain.event.EventListener;
import cn.com.telmezo.commons.domain.event.outgoing.handler.IOutgoingEventHandler;
import cn.com.telmezo.commons.domain.event.outgoing.handler.IOutgoingEventStoreHandler;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.zk.lock.DistributedLock;
import cn.com.telmezo.commons.zk.lock.DistributedLockFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public final class EventOutgoingDispatcher {
    /**
     * Assigned by init, so get returns null until some instance has been initialized and then
     * returns the last one.
     */
    private static EventOutgoingDispatcher dispatcher;
    // 外抛事件处理器
    private IOutgoingEventHandler outgoingEventHandler;
    // 外抛事件信息优先级队列
    private PriorityBlockingQueue<OutgoingHandleInfo> outgoingEventQueue = new PriorityBlockingQueue<OutgoingHandleInfo>(100, new Comparator<OutgoingHandleInfo>() {
        // Every pair compares equal, so the queue gives no entry precedence over another.
        public int compare(OutgoingHandleInfo o1, OutgoingHandleInfo o2) {
            // TODO 完善外发事件优先级比较
            return 0;
        }
    });
    // 外抛事件存储处理器
    private IOutgoingEventStoreHandler outgoingEventStoreHandler;
    // 重试拉取事件存储间隔，单位秒
    private int retrieveEventStoreInterval = 120;// 默认2分钟查一次
    // 重发间隔，单位秒
    private int putBackInterval = 20;// 默认20秒
    // 暂存保留重发的事件信息，每隔一段时间消费一次
    private List<EventStore> waitingPutBackList = new ArrayList<EventStore>();
    // 暂存重发事件列表锁
    private final ReentrantLock waitingPutBackListLock = new ReentrantLock();

    // 启动延迟时间，单位秒
    private int startupDelay = 0; // 默认0，不延迟

    /**
     * These references exist only so destroy can interrupt the threads; they stay null until start
     * runs, which may be delayed.
     */
    private Thread outgoingThread;// 外发事件
    private Thread onDutyThread;// 值班，负责定时查询事件存储，加到外发消息队列中
    private Thread putBackThread;// 周期重发

    /**
     * Pairs the event with the handler captured when it was queued, so the outgoing thread uses
     * that handler rather than the field's current value.
     */
    private static class OutgoingHandleInfo {
        public EventStore eventStore;
        public IOutgoingEventHandler outgoingEventHandler;
    }

    protected Logger logger = Logger.getLogger(this.getClass());

    public static EventOutgoingDispatcher get() {
        return dispatcher;
    }

    @PostConstruct
    public void init() {
        // Assigned before the handler check, so get returns this instance even when init then
        // throws.
        dispatcher = this;

        if (outgoingEventHandler == null) {
            throw new SystemException("没有配置事件外发处理器");
        }

        // A zero or negative delay starts everything on the calling thread; otherwise a daemon
        // thread sleeps first, so listener registration and the pull loop both begin only after
        // the delay.
        if (startupDelay <= 0) {
            if (logger.isInfoEnabled()) logger.info("Starting Event Outgoing Dispatcher now...");
            start();
        } else {
            if (logger.isInfoEnabled())
                logger.info("Will Start Event Outgoing Dispatcher in " + startupDelay + " seconds");
            Thread startupDelayThread = new Thread(new DelayStartupTask());
            startupDelayThread.setName("Event Outgoing Dispatcher Delay Startup Thread");
            startupDelayThread.setDaemon(true);

            startupDelayThread.start();
        }
    }

    private void start() {
        if (logger.isDebugEnabled()) logger.debug("启用事件驱动机制");

        // 注册外发事件监听器
        EventDispatcher.get().addEventListener(OutgoingEvent.class, new OutgoingEventListener());

        // The listener is registered first, so events published before the outgoing thread runs
        // are buffered in the queue until take consumes them.
        startOnDuty();

        startPutBackThread();

        startOutgoing();
    }

    private void startOnDuty() {
        onDutyThread = new Thread(new OnDutyTask());
        onDutyThread.setName("Event Outgoing Dispatcher OnDuty Thread");
        onDutyThread.setDaemon(true);
        onDutyThread.start();
    }

    private void startPutBackThread() {
        putBackThread = new Thread(new SendErrorPutBackTask());
        putBackThread.setDaemon(true);
        putBackThread.setName("Event Outgoing Dispatcher Put Back Thread");
        putBackThread.start();
    }

    private void startOutgoing() {
        outgoingThread = new Thread(new OutgoingTask());
        outgoingThread.setName("Event Outgoing Dispatcher Outgoing Thread");
        outgoingThread.setDaemon(true);
        outgoingThread.start();
    }

    @PreDestroy
    public void destroy() {
        // Only interrupts the threads; each one stops when its loop next sees the flag, and the
        // on-duty thread releases its lock in its finally block.
        if (outgoingThread != null) {
            outgoingThread.interrupt();
        }

        if (onDutyThread != null) {
            onDutyThread.interrupt();
        }

        if (putBackThread != null) {
            putBackThread.interrupt();
        }
    }

    /**
     * 从事件存储仓库中拉取事件
     */
    private void retrieveEventStore() {
        // A null or empty result adds nothing; each returned store is queued with the current
        // outgoing handler.
        List<EventStore> ls = outgoingEventStoreHandler.retrieveEventStore();
        if (ls != null && ls.size() > 0) {
            for (EventStore eventStore : ls) {
                addEventStoreToQueue(eventStore);
            }
        }
    }

    private void addEventStoreToQueue(EventStore eventStore) {
        OutgoingHandleInfo outgoingHandleInfo = new OutgoingHandleInfo();
        outgoingHandleInfo.eventStore = eventStore;
        outgoingHandleInfo.outgoingEventHandler = outgoingEventHandler;
        // add on this unbounded queue never blocks; the initial capacity of 100 only sizes the
        // backing array.
        outgoingEventQueue.add(outgoingHandleInfo);
    }

    // 延迟启动任务
    private class DelayStartupTask implements Runnable {
        @Override
        public void run() {
            try {
                // If the sleep is interrupted, the flag is restored but start still runs
                // immediately, and the threads it creates do not carry that flag.
                TimeUnit.SECONDS.sleep(startupDelay);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
            }

            if (logger.isInfoEnabled())
                logger.info("Starting Event Outgoing Dispatcher now, after delay of " + startupDelay + " seconds");
            start();
        }
    }

    // 值班任务，每隔一段时间查询一次事件存储
    private class OnDutyTask implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                DistributedLock lock = null;
                try {
                    // Once lock returns, the inner loop keeps holding the lock and gives it up
                    // only on interruption or on an error outside the per-pull catch.
                    lock = DistributedLockFactory.get().getLock("EventOutgoingDispatcher_onDuty", EventDispatcher.get().getClusterName());
                    lock.lock();

                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // A failed pull is caught here, so the loop keeps the lock and tries
                            // again after retrieveEventStoreInterval seconds (120 by default).
                            retrieveEventStore();
                        } catch (Throwable t) {
                            t.printStackTrace();// 日志
                        }

                        try {
                            TimeUnit.SECONDS.sleep(retrieveEventStoreInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restoring the flag ends both loops, and the finally block then
                            // unlocks.
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (Throwable t) {
                    // Errors from obtaining or taking the lock end up here; after the unlock, the
                    // outer loop waits 10 s before trying again.
                    t.printStackTrace();// 日志
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }

                // 为避免在一个线程中抛异常，导致任务从此不再执行，这里休眠10秒再尝试
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // 定时重发失败任务
    private class SendErrorPutBackTask implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The sleep comes first, so a failed event waits up to putBackInterval seconds
                    // before it is queued again; with the default of 20, a failure 5 s into a
                    // cycle is requeued about 15 s later.
                    TimeUnit.SECONDS.sleep(putBackInterval);

                    waitingPutBackListLock.lock();
                    try {
                        // This runs under the same lock the outgoing thread uses to add failures,
                        // so every waiting store is requeued once and the list is then emptied.
                        for (EventStore eventStore : waitingPutBackList) {
                            addEventStoreToQueue(eventStore);
                        }
                        waitingPutBackList.removeAll(waitingPutBackList);
                    } finally {
                        waitingPutBackListLock.unlock();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    t.printStackTrace();// 日志
                }
            }
        }
    }

    // 外发事件任务
    private class OutgoingTask implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Checked on every pass; while the handler is null the queue is not consumed
                    // and entries keep piling up.
                    if (outgoingEventStoreHandler == null) {
                        logger.warn("外发事件存储处理器未设置，无法外发事件！");
                        // 这里设置为休眠，以便重新配置好处理器后可直接运行
                        TimeUnit.SECONDS.sleep(5);
                        continue;
                    }

                    // take blocks until an entry is available; an interrupt here reaches the
                    // InterruptedException catch and ends the loop.
                    OutgoingHandleInfo outgoingHandleInfo = outgoingEventQueue.take();

                    outgoing(outgoingHandleInfo);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    t.printStackTrace();// 日志
                }
            }
        }

        /**
         * 外抛事件给第三方
         *
         * @param outgoingHandleInfo 带处理的外抛信息
         */
        private void outgoing(OutgoingHandleInfo outgoingHandleInfo) {
            EventStore eventStore = outgoingHandleInfo.eventStore;
            IOutgoingEventHandler outgoingEventHandler = outgoingHandleInfo.outgoingEventHandler;

            // This call sits outside the try, so if it throws the entry is neither sent nor put
            // back; run's catch only prints the error.
            outgoingEventStoreHandler.beforeOutgoing(eventStore);

            try {
                OutgoingInfo outgoingInfo = new OutgoingInfo();
                outgoingInfo.setEventStore(eventStore);
                outgoingInfo.setScope(eventStore.getScope());
                outgoingInfo.setEventContent(eventStore.getContent());
                // The handler gets the store itself as well as its scope and content copied into
                // their own fields.
                outgoingEventHandler.outgoing(outgoingInfo);
            } catch (PromptException e) {
                // 此类异常不再重发
            } catch (Throwable t) {
                // Every failure puts the same EventStore back with no retry count, so a store that
                // always fails is resent once per put-back cycle.
                t.printStackTrace();// 日志

                waitingPutBackListLock.lock();
                try {
                    // 外发失败，放回重发列表，待后续重新发送
                    waitingPutBackList.add(eventStore);

                    logger.warn("外发事件发送失败，放回重发队列！");
                } finally {
                    waitingPutBackListLock.unlock();
                }

            }
        }
    }

    // 事件监听器，放入事件存储处理队列中
    private class OutgoingEventListener implements EventListener {

        @Override
        public void handle(Event event) {
            // Anything that is not an OutgoingEvent, or an OutgoingEvent with a null eventStore,
            // is rejected with a SystemException thrown to the caller that dispatched it.
            if (event instanceof OutgoingEvent) {
                OutgoingEvent outgoingEvent = (OutgoingEvent) event;
                if (outgoingEvent.getEventStore() == null) {
                    throw new SystemException("OutgoingEvent.eventStore 不能为空");
                }

                addEventStoreToQueue(outgoingEvent.getEventStore());
            } else {
                throw new SystemException("不支持的事件类型！");
            }
        }

    }

    /**
     * Must be set before init, which throws when this is null; a later change affects only entries
     * queued after it.
     */
    public void setOutgoingEventHandler(IOutgoingEventHandler outgoingEventHandler) {
        this.outgoingEventHandler = outgoingEventHandler;
    }

    /**
     * Read at every on-duty sleep, so a change takes effect from the next wait.
     */
    public void setRetrieveEventStoreInterval(int retrieveEventStoreInterval) {
        this.retrieveEventStoreInterval = retrieveEventStoreInterval;
    }

    /**
     * Can be set after startup; until then the outgoing thread sleeps 5 s at a time and each
     * on-duty pull fails and is printed.
     */
    public void setOutgoingEventStoreHandler(IOutgoingEventStoreHandler outgoingEventStoreHandler) {
        this.outgoingEventStoreHandler = outgoingEventStoreHandler;
    }

    /**
     * Read at the start of every put-back cycle.
     */
    public void setPutBackInterval(int putBackInterval) {
        this.putBackInterval = putBackInterval;
    }

    /**
     * Read by init to choose an immediate or delayed start, and read again by the delay thread for
     * the length of its sleep.
     */
    public void setStartupDelay(int startupDelay) {
        this.startupDelay = startupDelay;
    }
}
