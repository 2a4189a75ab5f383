package cn.com.telmezo.commons.domain.event.outgoing.handler;

import cn.com.telmezo.commons.domain.event.store.EventStore;

import java.util.List;

/**
 * <pre>
 * Description
 *  投递事件存储
 * </pre>
 */
public interface IOutgoingEventStoreHandler {
    /**
     * 取待投递的事件存储
     * @return
     */
    List<EventStore> retrieveEventStore();

    /**
     * 发送事件前
     * @param eventStore
     */
    void beforeOutgoing(EventStore eventStore);
}
