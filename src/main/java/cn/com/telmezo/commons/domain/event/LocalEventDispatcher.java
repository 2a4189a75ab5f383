/*
 * Maps each exact event class to a copy-on-write listener list, and creates lists lazily under a
 * double-checked lock. dispatch looks up only the event's exact runtime class, with no superclass
 * walk, and runs listeners only when the local scope bit is set.
 */
package cn.com.telmezo.commons.domain.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalEventDispatcher {

    private Map<Class, List<EventListener>> listenerMap;

    public LocalEventDispatcher() {
        this.listenerMap = new ConcurrentHashMap<>(1000, (float) 0.75, 1000);
    }

    /**
     * 删除监听器
     */
    public <T extends Event> LocalEventDispatcher removeEventListener(Class<T> clazz, EventListener listener) {
        // Removing from an unknown class still creates and stores an empty list as a side effect.
        List<EventListener> listeners = this.listenerMap.get(clazz);
        if (listeners == null) {
            synchronized (this.listenerMap) {
                listeners = this.listenerMap.get(clazz);
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<>();
                    this.listenerMap.put(clazz, listeners);
                }
            }
        }
        listeners.remove(listener);
        return this;
    }

    /**
     * 添加监听器，只有Event的子类可以被添加.不支持继承
     */
    public <T extends Event> LocalEventDispatcher addEventListener(Class<T> clazz, EventListener listener) {
        List<EventListener> listeners = this.listenerMap.get(clazz);

        if (listeners == null) {
            // The second lookup inside the lock stops two threads from each putting a new list for
            // the same class, which would lose a listener.
            synchronized (this.listenerMap) {
                listeners = this.listenerMap.get(clazz);
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<>();
                    this.listenerMap.put(clazz, listeners);
                }
            }
        }
        listeners.add(listener);
        return this;
    }

    /**
     * 分发事件.不支持继承
     */
    public <T extends Event> void dispatch(T event) {
        // Events without the local bit are dropped silently.
        if (!event.isLocal()) {
            return;
        }
        List<EventListener> listeners = this.listenerMap.get(event.getClass());
        if (listeners != null && listeners.size() > 0) {
            for (EventListener eventListener : listeners) {
                // An exception from a listener propagates and skips the remaining listeners.
                eventListener.handle(event);
            }
        }
    }

}
