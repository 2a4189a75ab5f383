/*
 * Listens on two Kafka topics, global and cluster, each on its own daemon thread with its own
 * consumer, and passes each new event to EventDispatcher. Every record is parsed twice: first to
 * read the concrete class name, then as that class. An event is skipped when its tracker already
 * exists in EventStore or in the topic's idempotent store. Otherwise a marker row is created and
 * the event is dispatched in one new transaction, and the consumer offset is committed after that
 * commits. start launches both threads. stop clears the shared volatile running flag.
 */
package cn.com.telmezo.commons.domain.event.receive;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.domain.event.Event;
import cn.com.telmezo.commons.domain.event.EventDispatcher;
import cn.com.telmezo.commons.domain.event.store.EventIdempotentClusterStore;
import cn.com.telmezo.commons.domain.event.store.EventIdempotentGlobalStore;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.ParamPair;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainFactory;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainRepository;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.util.ClassUtils;
import cn.com.telmezo.commons.util.TransactionUtils;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Description
 *  基于kafka的事件接收
 * </pre>
 */
public class KafkaEventReceiver implements IEventReceiver {

    /**
     * 日志
     */
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * 全局订阅的Consumer配置
     */
    private Properties globalTopicProperties;

    /**
     * 集群订阅的Consumer配置
     */
    private Properties clusterTopicProperties;

    /**
     * 全局订阅的消息消费者
     */
    private KafkaConsumer<String, String> globalTopicConsumer;

    /**
     * 集群订阅的消息消费者
     */
    private KafkaConsumer<String, String> clusterTopicConsumer;

    /**
     * 是否运行中
     */
    private volatile boolean running = false;

    /**
     * poll批次大小
     */
    private int pollBatchSize = 1;


    /**
     * 领域工厂类名全称
     */
    private String domainFactoryClazzName;

    /**
     * 领域工厂
     */
    private BaseDomainFactory domainFactory;

    /**
     * 领域仓库类名全称
     */
    private String domainRepositoryClazzName;

    /**
     * 领域仓库
     */
    private BaseDomainRepository domainRepository;

    /**
     * 设置领域工厂名全称
     * @param domainFactoryClazzName
     */
    public void setDomainFactoryClazzName(String domainFactoryClazzName) {
        this.domainFactoryClazzName = domainFactoryClazzName;
    }


    /**
     * 设置领域仓库类名全称
     * @param domainRepositoryClazzName
     */
    public void setDomainRepositoryClazzName(String domainRepositoryClazzName) {
        this.domainRepositoryClazzName = domainRepositoryClazzName;
    }

    @PostConstruct
    public void init() {
        // Checks only that the class names are present. Resolving the beans is left to
        // prepareDomainInterface, which runs at poll time.
        if(StringUtils.isEmpty(domainFactoryClazzName)) {
            throw new SystemException("domainFactoryClazzName未配置");
        }
        if(StringUtils.isEmpty(domainRepositoryClazzName)) {
            throw new SystemException("domainRepositoryClazzName未配置");
        }
    }



    /**
     * Runs after every poll on both threads and fills the factory and repository only while they
     * are still null. A failed lookup is printed and swallowed, so it is tried again after the
     * next poll.
     */
    private void prepareDomainInterface() {
        try {
            if(this.domainFactory == null) {
                this.domainFactory = (BaseDomainFactory)SpringServiceFactory.get().getService(ClassUtils.forName(domainFactoryClazzName));
            }
            if(domainRepository == null) {
                domainRepository = (BaseDomainRepository)SpringServiceFactory.get().getService(ClassUtils.forName(domainRepositoryClazzName));
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    /**
     * 全局订阅的事件接收线程
     */
    private Thread globalTopicReceiverThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // One consumer group per cluster name. Consumers that share a cluster name split the
            // global topic's partitions, so each record is handled by one of them.
            globalTopicProperties.put("group.id", EventDispatcher.get().getGlobalTopic() + "-consumer-cluster-group-" + EventDispatcher.get().getClusterName());
            globalTopicConsumer = new KafkaConsumer<String, String>(globalTopicProperties);
            // Subscribes by pattern, so the topic name is read as a regular expression and every
            // topic it matches is consumed.
            globalTopicConsumer.subscribe(Pattern.compile(EventDispatcher.get().getGlobalTopic()), new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                    // Rebalance changes are only printed to standard output. No offsets are saved
                    // or reset here.
                    System.out.println("onPartitionsRevoked: " + partitions);
                }

                @Override
                public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                    System.out.println("onPartitionsAssigned: " + partitions);
                }
            });


            if (logger.isInfoEnabled()) {
                logger.info("正在监听：" + EventDispatcher.get().getGlobalTopic() + ", Consumer Group: " + globalTopicProperties.get("group.id"));
            }

            // Thread.interrupted clears the interrupt flag while it checks it. The loop ends when
            // stop clears running or when the thread is interrupted.
            while (running && !Thread.interrupted()) {
                try {
                    // KafkaConsumer.poll(long) takes this value as a timeout in milliseconds. With
                    // the default of 1, an empty poll returns almost at once.
                    ConsumerRecords<String, String> records = globalTopicConsumer.poll(pollBatchSize);
                    prepareDomainInterface();
                    for (ConsumerRecord<String, String> record : records) {
                        try {
                            // The first parse as the base Event only reads the concrete class name
                            // stored in the JSON.
                            Event tempEvent = new Gson().fromJson(record.value(), Event.class);

                            Class eventClazz = null;

                            try {
                                eventClazz = resolveEventClass(tempEvent.getEventClazzName());
                            } catch (ClassNotFoundException e) {
                                // A class that is unknown or not an Event is logged and skipped,
                                // and its offset is committed, so the record is not read again.
                                globalTopicConsumer.commitSync();
                                logger.info(null, e);
                                continue;
                            }

                            // The second parse fills in the fields of the concrete subclass.
                            Event event = (Event) new Gson().fromJson(record.value(), eventClazz);

                            // Returns false when this tracker was already seen, so redelivered
                            // records and events this application published itself are committed
                            // and dropped.
                            boolean needHandle = checkEventNeedHandle(event, EventIdempotentGlobalStore.class);

                            if(!needHandle) {
                                globalTopicConsumer.commitSync();
                                continue;
                            }

                            // Creating the marker row, dispatching and flushing all happen in one
                            // callback before the commit. A tracker is marked as handled in the
                            // same transaction that handles it.
                            TransactionUtils.executeInNewTransaction(new TransactionUtils.BeforeCommitCallback<Object>() {
                                @Override
                                public Object invoke() {

                                    EventIdempotentGlobalStore eventIdempotentStore = new EventIdempotentGlobalStore();
                                    eventIdempotentStore.init();
                                    eventIdempotentStore.setTracker(event.getTracker());

                                    domainFactory.create(eventIdempotentStore);

                                    EventDispatcher.get().dispatchFromOther(event);
                                    domainFactory.flush();

                                    return null;
                                }
                            }, new TransactionUtils.AfterCommitCallback() {
                                @Override
                                public void invoke() {
                                    // Runs only after the transaction commits. commitSync with no
                                    // arguments commits the offsets of the whole last poll, not
                                    // only this record.
                                    globalTopicConsumer.commitSync();
                                }
                            });
                        } catch (Throwable t) {
                            // A failure in one record is printed and the loop goes on to the next
                            // record. The failed record's offset is committed only if a later
                            // commit in this poll covers it.
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    // Errors from poll itself are printed, and the loop polls again while running
                    // is still true.
                    t.printStackTrace();
                }
            }
            // The consumer is closed on this thread because KafkaConsumer may be used only from
            // the thread that uses it. The one-second sleep runs once, after close.
            globalTopicConsumer.close();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });


    /**
     * 集群订阅的事件接收线程
     */
    private Thread clusterTopicReceiverThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // One consumer group per node name, so the cluster topic is consumed separately by
            // each node name.
            clusterTopicProperties.put("group.id", EventDispatcher.get().getClusterTopicPrev() + "consumer-node-group-" + EventDispatcher.get().getClusterNodeName());
            clusterTopicConsumer = new KafkaConsumer<String, String>(clusterTopicProperties);
            // Matches the global thread, except that rebalance events are ignored without
            // printing.
            clusterTopicConsumer.subscribe(Pattern.compile(EventDispatcher.get().getClusterTopic()), new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsRevoked(Collection<TopicPartition> partitions) {}

                @Override
                public void onPartitionsAssigned(Collection<TopicPartition> partitions) {}
            });

            if (logger.isInfoEnabled()) {
                logger.info("正在监听：" + EventDispatcher.get().getClusterTopic() + ", Consumer Group: " + clusterTopicProperties.get("group.id"));
            }

            while (running && !Thread.interrupted()) {
                try {
                    // Same processing as the global thread, but the idempotency check and marker
                    // use EventIdempotentClusterStore.
                    ConsumerRecords<String, String> records = clusterTopicConsumer.poll(pollBatchSize);
                    prepareDomainInterface();
                    for (ConsumerRecord<String, String> record : records) {
                        try {
                            Event tempEvent = new Gson().fromJson(record.value(), Event.class);

                            Class eventClazz = null;

                            try {
                                eventClazz = resolveEventClass(tempEvent.getEventClazzName());
                            } catch (ClassNotFoundException e) {
                                clusterTopicConsumer.commitSync();
                                logger.info(null, e);
                                continue;
                            }

                            Event event = (Event) new Gson().fromJson(record.value(), eventClazz);

                            // The cluster marker table is separate from the global one, so a
                            // tracker seen on one topic does not block the same tracker on the
                            // other.
                            boolean needHandle = checkEventNeedHandle(event, EventIdempotentClusterStore.class);

                            if(!needHandle) {
                                clusterTopicConsumer.commitSync();
                                continue;
                            }

                            TransactionUtils.executeInNewTransaction(new TransactionUtils.BeforeCommitCallback<Object>() {
                                @Override
                                public Object invoke() {
                                    EventIdempotentClusterStore eventIdempotentStore = new EventIdempotentClusterStore();
                                    eventIdempotentStore.init();
                                    eventIdempotentStore.setTracker(event.getTracker());

                                    domainFactory.create(eventIdempotentStore);
                                    EventDispatcher.get().dispatchFromOther(event);
                                    domainFactory.flush();

                                    return null;
                                }
                            }, new TransactionUtils.AfterCommitCallback() {
                                @Override
                                public void invoke() {
                                    // Same as the global thread: the whole last poll is committed
                                    // after the transaction commits.
                                    clusterTopicConsumer.commitSync();
                                }
                            });
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Unlike the global loop, this loop sleeps one second on every pass, so this
                // consumer polls at most about once a second.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Closed on its own thread after the loop ends.
            clusterTopicConsumer.close();
        }
    });



    /**
     * 加载事件类，仅接受Event及其子类
     * @param eventClazzName 事件类名全称
     * @return
     * @throws ClassNotFoundException
     */
    private Class<?> resolveEventClass(String eventClazzName) throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers. The loader of
        // this class is used, not the thread's context loader.
        Class<?> clazz = Class.forName(eventClazzName, false, KafkaEventReceiver.class.getClassLoader());
        // A class that exists but is not an Event is reported as ClassNotFoundException, so
        // callers skip it on the same path as an unknown name.
        if (!Event.class.isAssignableFrom(clazz)) {
            throw new ClassNotFoundException(eventClazzName);
        }
        return clazz;
    }


    /**
     * 检查事件是否需要处理
     * @param event   事件
     * @param clazz   EventIdempotentClusterStore或EventIdempotentGlobalStore
     * @return
     */
    private boolean checkEventNeedHandle(final Event event, final Class<?> clazz) {
        return TransactionUtils.executeInReadOnlyTransaction(new TransactionUtils.BeforeCommitCallback<Boolean>() {
            @Override
            public Boolean invoke() {
                // A tracker already in EventStore means this application stored the event itself,
                // so the echo of its own publication is not dispatched again.
                boolean hasEventStore = domainRepository.getByHQL("select e.tracker from EventStore e where e.tracker = :tracker", ParamPair.put("tracker", event.getTracker())) != null;
                if(hasEventStore) {
                    return false;
                }

                // The simple class name is used as the HQL entity name, so clazz has to be a
                // mapped entity whose simple name is unique.
                boolean hasEventIdempotentStore = domainRepository.getByHQL("select e.tracker from "+ clazz.getSimpleName() +" e where e.tracker = :tracker", ParamPair.put("tracker", event.getTracker())) != null;
                if(hasEventIdempotentStore) {
                    return false;
                }

                return true;
            }
        });
    }


    @Override
    public void start() {
        // running is set before the threads start, so their first loop check sees true. Both
        // threads are built with the object, so a second start call throws
        // IllegalThreadStateException from Thread.start.
        running = true;
        globalTopicReceiverThread.setName(EventDispatcher.get().getGlobalTopic() + "-kafka-event-receiver-thread");
        // Daemon threads do not keep the JVM alive. They end with it even if stop was never
        // called.
        globalTopicReceiverThread.setDaemon(true);
        globalTopicReceiverThread.start();

        clusterTopicReceiverThread.setName(EventDispatcher.get().getClusterTopicPrev()  + EventDispatcher.get().getClusterNodeName() +"-kafka-event-receiver-thread");
        clusterTopicReceiverThread.setDaemon(true);
        clusterTopicReceiverThread.start();
    }


    @Override
    public void stop() {
        // Only clears the flag. The threads stop after their current poll or sleep finishes, and
        // each closes its consumer then.
        running = false;
    }


    /**
     * Must be set before start. The receiver thread writes group.id into this same Properties
     * object.
     */
    public void setGlobalTopicProperties(Properties globalTopicProperties) {
        this.globalTopicProperties = globalTopicProperties;
    }


    /**
     * Must be set before start. The cluster thread adds its own group.id to this object.
     */
    public void setClusterTopicProperties(Properties clusterTopicProperties) {
        this.clusterTopicProperties = clusterTopicProperties;
    }


    /**
     * Read by both threads on every poll and passed to poll as its argument.
     */
    public void setPollBatchSize(int pollBatchSize) {
        this.pollBatchSize = pollBatchSize;
    }
}
