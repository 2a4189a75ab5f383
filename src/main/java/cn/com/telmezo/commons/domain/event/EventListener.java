/*
 * Callback that receives each event dispatched for the classes it was registered under.
 */
package cn.com.telmezo.commons.domain.event;

/**
 * 事件监听器，请通过
 * EventDispatcher.get().addEventListener(SomeEvent.class, someListener);来进行注册
 *
 */
public interface EventListener {

    void handle(Event event);

}
