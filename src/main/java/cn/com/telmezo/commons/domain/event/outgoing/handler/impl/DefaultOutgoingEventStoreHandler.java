/*
 * Supplies the outgoing dispatcher with stored events and marks each one just before it is sent.
 * Both the repository and the factory are found in the Spring context by the class names set
 * through the setters, and each is looked up on first use and then cached. retrieveEventStore
 * reads the pending rows in a read-only transaction. beforeOutgoing writes the sending state in a
 * transaction of its own.
 */
package cn.com.telmezo.commons.domain.event.outgoing.handler.impl;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.domain.event.outgoing.handler.IOutgoingEventStoreHandler;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainFactory;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainRepository;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.util.ClassUtils;
import cn.com.telmezo.commons.util.TransactionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

/**
 * <pre>
 * Description
 *  事件存储处理
 * </pre>
 */
public class DefaultOutgoingEventStoreHandler implements IOutgoingEventStoreHandler {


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
        // Fails at bean creation when either class name is missing, so a bad configuration shows
        // up at startup and not at the first poll.
        if(StringUtils.isEmpty(domainFactoryClazzName)) {
            throw new SystemException("domainFactoryClazzName未配置");
        }
        if(StringUtils.isEmpty(domainRepositoryClazzName)) {
            throw new SystemException("domainRepositoryClazzName未配置");
        }
    }

    @Override
    public List<EventStore> retrieveEventStore() {
        // The repository is resolved only on the first call and the reference is kept for every
        // later call.
        if(domainRepository == null) {
            domainRepository = (BaseDomainRepository)SpringServiceFactory.get().getService(ClassUtils.forName(domainRepositoryClazzName));
        }

        // Selects only EventStore rows whose sendStatus is 2; e is the alias that findByHQL gives
        // the entity.
        final String whereCause = "e.sendStatus = 2";

        // Passing null for the last two arguments of findByHQL gives the query no extra parameters
        // and no extra options.
        List<EventStore> ls = TransactionUtils.executeInReadOnlyTransaction(new TransactionUtils.BeforeCommitCallback<List<EventStore>>() {
            @Override
            public List<EventStore> invoke() {
                return  domainRepository.findByHQL(EventStore.class, whereCause, null, null);
            }
        });

        // A null result becomes an empty list, so callers can iterate it without a null check.
        return ls == null ? new ArrayList<>(0) : ls;
    }


    @Override
    public void beforeOutgoing(final EventStore eventStore) {
        if(domainFactory == null) {
            domainFactory = (BaseDomainFactory)SpringServiceFactory.get().getService(ClassUtils.forName(domainFactoryClazzName));
        }

        // Runs through executeInNewTransaction, so the status change is flushed and committed
        // apart from any transaction the caller has open.
        TransactionUtils.executeInNewTransaction(new TransactionUtils.BeforeCommitCallback<Object>() {

            @Override
            public Object invoke() {
                // doSending changes the entity in memory, update attaches it to the session, and
                // flush writes it before the callback returns.
                eventStore.doSending();
                domainFactory.update(eventStore);
                domainFactory.flush();
                return null;
            }
        });
    }
}
