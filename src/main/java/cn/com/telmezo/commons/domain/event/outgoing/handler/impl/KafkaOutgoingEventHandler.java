/*
 * Publishes an outgoing event to Kafka and then records in the database that it was sent. The
 * event goes to the global topic, the cluster topic, or both, depending on the flags on
 * OutgoingInfo. outgoing waits for every broker acknowledgement before it marks the EventStore as
 * sent in a new transaction. The producer is built in init from the injected properties and closed
 * in destroy. The domain factory is looked up in Spring by class name on first use.
 */
package cn.com.telmezo.commons.domain.event.outgoing.handler.impl;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.domain.event.EventDispatcher;
import cn.com.telmezo.commons.domain.event.outgoing.OutgoingInfo;
import cn.com.telmezo.commons.domain.event.outgoing.handler.IOutgoingEventHandler;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainFactory;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.util.ClassUtils;
import cn.com.telmezo.commons.util.TransactionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Description
 *   基于kafka的事件投递
 * </pre>
 */
public class KafkaOutgoingEventHandler implements IOutgoingEventHandler {

    /**
     * 日志
     */
    protected Logger logger =  Logger.getLogger(getClass());

    /**
     * Producer配置
     */
    private Properties props;

    /**
     * 消息生产者
     */
    private Producer<String, String> producer = null;

    /**
     * 领域工厂类名全称
     */
    private String domainFactoryClazzName;

    /**
     * 领域工厂
     */
    private BaseDomainFactory domainFactory;


    /**
     * 设置领域工厂名全称
     * @param domainFactoryClazzName
     */
    public void setDomainFactoryClazzName(String domainFactoryClazzName) {
        this.domainFactoryClazzName = domainFactoryClazzName;
    }


    @PostConstruct
    public void init(){
        if(StringUtils.isEmpty(domainFactoryClazzName)) {
            throw new SystemException("domainFactoryClazzName未配置");
        }
        // props has to be injected before this runs. A null or incomplete configuration makes the
        // KafkaProducer constructor throw, and the bean then fails to start.
        producer = new KafkaProducer<String, String>(props);
    }

    /**
     * Closes the producer at shutdown, after the records it still holds are sent.
     */
    @PreDestroy
    public void destroy() {
        if (producer != null) {
            producer.close();
        }
    }


    @Override
    public void outgoing(final OutgoingInfo outgoingInfo) {
        // The factory is looked up only once, on the first event, and then reused.
        if(domainFactory == null) {
            domainFactory = (BaseDomainFactory)SpringServiceFactory.get().getService(ClassUtils.forName(domainFactoryClazzName));
        }

        // Stays false only when the event is neither global nor cluster. That case is caught
        // below, before anything is written to the database.
        boolean hasSent = false; //是否发送了
        List<Future<RecordMetadata>> sends = new ArrayList<>();

        //全局事件
        if(outgoingInfo.isGlobal()) {
            // Global records use the cluster name as the message key. Only the Future is stored
            // here, and it is awaited further down.
            sends.add(producer.send(new ProducerRecord<String, String>(EventDispatcher.get().getGlobalTopic(), EventDispatcher.get().getClusterName(), outgoingInfo.getEventContent())));
            hasSent = true;

            if(logger.isInfoEnabled()) {
                logger.info("事件投递【tracker:" +outgoingInfo.getEventStore().getTracker() + "】, topic: " + EventDispatcher.get().getGlobalTopic() + ", 事件内容：" + outgoingInfo.getEventContent());
            }
        }

        //集群事件
        if(outgoingInfo.isCluster()) {
            // Cluster records use the node name as the key. When both flags are set, the same
            // content is sent twice, once to each topic.
            sends.add(producer.send(new ProducerRecord<String, String>(EventDispatcher.get().getClusterTopic(), EventDispatcher.get().getClusterNodeName(), outgoingInfo.getEventContent())));
            hasSent = true;

            if(logger.isInfoEnabled()) {
                logger.info("事件投递【tracker:" + outgoingInfo.getEventStore().getTracker() + "】, topic: " + EventDispatcher.get().getClusterTopic() + ", 事件内容：" + outgoingInfo.getEventContent());
            }
        }

        // An event that matched no topic is rejected, so its store is never marked as sent.
        if(!hasSent) {
            //都走到這裡了卻不发送？请检查代码
            throw new SystemException("事件都走到这里了却不发送？请检查代码，tracker: " + outgoingInfo.getEventStore().getTracker());
        }

        // producer.send only queues the record. Its Future is awaited here, so a send that the broker
        // does not acknowledge throws before the store is marked sent, and the dispatcher retries it.
        try {
            for (Future<RecordMetadata> send : sends) {
                send.get();
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping the exception, so code further up the
            // thread can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new SystemException("事件投递被中断，tracker: " + outgoingInfo.getEventStore().getTracker(), e);
        } catch (ExecutionException e) {
            // Wraps the real producer error and not the ExecutionException, so the logged cause
            // points at the broker failure.
            throw new SystemException("事件投递失败，tracker: " + outgoingInfo.getEventStore().getTracker(), e.getCause());
        }

        // Reached only after every send has been acknowledged. doSend, update and flush then run
        // in a new transaction to record the sent state.
        TransactionUtils.executeInNewTransaction(new TransactionUtils.BeforeCommitCallback<Object>() {
            @Override
            public Object invoke() {
                outgoingInfo.getEventStore().doSend();
                domainFactory.update(outgoingInfo.getEventStore());
                domainFactory.flush();
                return null;
            }
        });
    }


    /**
     * Setter for the producer configuration that init reads. It is used only when the producer is
     * created, so setting it again later has no effect.
     */
    public void setProps(Properties props) {
        this.props = props;
    }
}
