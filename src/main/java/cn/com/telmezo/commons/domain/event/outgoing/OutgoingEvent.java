/*
 * Carries one EventStore through the local EventDispatcher to the dispatcher's listener, which
 * queues it and rejects an instance with a null store.
 */
package cn.com.telmezo.commons.domain.event.outgoing;

import cn.com.telmezo.commons.domain.event.Event;
import cn.com.telmezo.commons.domain.event.store.EventStore;

/**
 * 外抛的事件，仅在本地分发
 */
public class OutgoingEvent extends Event {
    private static final long serialVersionUID = 1L;

    private EventStore eventStore;

    public OutgoingEvent() {
        // Marks the event for local delivery only.
        localOnly();
    }

    public EventStore getEventStore() {
        return eventStore;
    }

    public void setEventStore(EventStore eventStore) {
        this.eventStore = eventStore;
    }

}
