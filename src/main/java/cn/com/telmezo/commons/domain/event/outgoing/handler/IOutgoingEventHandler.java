package cn.com.telmezo.commons.domain.event.outgoing.handler;

import cn.com.telmezo.commons.domain.event.outgoing.OutgoingInfo;

/**
 * <pre>
 * Description
 *  投递事件
 * </pre>
 */
public interface IOutgoingEventHandler {
    /**
     * 事件投递
     * @param outgoingInfo
     */
    void outgoing(OutgoingInfo outgoingInfo);
}
