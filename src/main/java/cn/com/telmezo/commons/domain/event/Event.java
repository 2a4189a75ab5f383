/*
 * Root event type holding a scope, a tracker id and the concrete class name captured at
 * construction. Scope starts at SCOPE_LOCAL and is read and written through the IEventScope
 * methods.
 */
package cn.com.telmezo.commons.domain.event;

import java.io.Serializable;

/**
 * 领域事件，所有事件的根。默认只在本地分发，cluster()、global()扩大其作用域
 */
public class Event implements IEventScope, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 事件作用域
     */
    private int scope = SCOPE_LOCAL;

    /**
     * 事件唯一标识，即EventStore的主键
     */
    private String tracker;

    /**
     * 事件类名全称，随JSON传递，接收方据此还原事件类型
     */
    private String eventClazzName;

    public Event() {
        // getClass() returns the runtime subclass, so each subclass instance records its own name,
        // not Event.
        this.eventClazzName = getClass().getName();
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getTracker() {
        return tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public String getEventClazzName() {
        return eventClazzName;
    }
}
