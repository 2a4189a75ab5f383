/*
 * Single callback that receives an Event; DefaultNoLocalEventHandler persists it and dispatches it
 * onward.
 */
package cn.com.telmezo.commons.domain.event.store;

import cn.com.telmezo.commons.domain.event.Event;

public interface INoLocalEventHandler {
    void handle(Event event);
}
