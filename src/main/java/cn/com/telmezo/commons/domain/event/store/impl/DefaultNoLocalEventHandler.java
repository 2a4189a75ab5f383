/*
 * Persists an event into the event store and then dispatches it as an OutgoingEvent. Configuration
 * arrives through setters, and init, run after construction, insists on a tracker getter and a
 * domain factory class name. handle resolves the domain factory lazily from the Spring service
 * registry when none was injected, gives the store row and the event one new tracker, serializes
 * the event to JSON, creates and flushes the row, and only then dispatches.
 */
package cn.com.telmezo.commons.domain.event.store.impl;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.domain.event.Event;
import cn.com.telmezo.commons.domain.event.EventDispatcher;
import cn.com.telmezo.commons.domain.event.IEventTrackerGetter;
import cn.com.telmezo.commons.domain.event.outgoing.OutgoingEvent;
import cn.com.telmezo.commons.domain.event.store.EventStore;
import cn.com.telmezo.commons.domain.event.store.INoLocalEventHandler;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.domain.BaseDomainFactory;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.util.ClassUtils;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

public class DefaultNoLocalEventHandler implements INoLocalEventHandler {

    private IEventTrackerGetter eventTrackerGetter;
    private String domainFactoryClazzName;
    /**
     * Optional; when null, handle looks it up by domainFactoryClazzName on first use and keeps it
     * in this field for later calls.
     */
    private BaseDomainFactory domainFactory;

    public void setEventTrackerGetter(IEventTrackerGetter eventTrackerGetter) {
        this.eventTrackerGetter = eventTrackerGetter;
    }

    public void setDomainFactoryClazzName(String domainFactoryClazzName) {
        this.domainFactoryClazzName = domainFactoryClazzName;
    }

    public void setDomainFactory(BaseDomainFactory domainFactory) {
        this.domainFactory = domainFactory;
    }

    @PostConstruct
    public void init() {
        // Checks configuration at startup so a missing setting fails here rather than on the first
        // handle call.
        if (this.eventTrackerGetter == null) {
            throw new SystemException("eventTrackerGetter未配置");
        }

        if (StringUtils.isEmpty(this.domainFactoryClazzName)) {
            throw new SystemException("domainFactoryClazzName未配置");
        }
    }

    @Override
    public void handle(Event event) {
        if (this.domainFactory == null) {
            this.domainFactory = (BaseDomainFactory) SpringServiceFactory.get().getService(ClassUtils.forName(this.domainFactoryClazzName));
        }

        EventStore eventStore = new EventStore();
        eventStore.init();
        // The tracker is fetched once and copied onto the event before serialization, so the
        // stored JSON carries the same tracker as the row's key.
        eventStore.setTracker(this.eventTrackerGetter.getTracker());

        event.setTracker(eventStore.getTracker());

        eventStore.setContent(new Gson().toJson(event));
        eventStore.setEventClazzName(event.getClass().getName());
        eventStore.setScope(event.getScope());

        // If create or flush throws, the exception propagates and no OutgoingEvent is dispatched.
        this.domainFactory.create(eventStore);
        this.domainFactory.flush();

        // The outgoing event wraps the persisted EventStore row, not the original event.
        OutgoingEvent e = new OutgoingEvent();
        e.setEventStore(eventStore);
        EventDispatcher.get().dispatch(e);
    }
}
