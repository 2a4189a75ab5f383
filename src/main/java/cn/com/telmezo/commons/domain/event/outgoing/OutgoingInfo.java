/*
 * Holds what the outgoing handler receives for one event: the EventStore plus its scope and
 * content, which the dispatcher copies from the store before calling the handler. The scope
 * accessors implement IEventScope, and no field is checked.
 */
package cn.com.telmezo.commons.domain.event.outgoing;

import cn.com.telmezo.commons.domain.event.IEventScope;
import cn.com.telmezo.commons.domain.event.store.EventStore;

/**
 * 外抛事件存储时结合范围、内容二个属性
 */
public class OutgoingInfo implements IEventScope {

    private EventStore eventStore;
    private int scope;
    private String eventContent;

    public EventStore getEventStore() {
        return eventStore;
    }

    public void setEventStore(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

}
