/*
 * Read-only view of a stored event: its tracker, class name and Event object.
 */
package cn.com.telmezo.commons.domain.event.store;

import cn.com.telmezo.commons.domain.event.Event;

public interface IEventStore {
    String getTracker();

    String getClazzName();

    Event getEvent();
}
