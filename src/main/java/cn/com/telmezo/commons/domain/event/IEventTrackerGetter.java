/*
 * Supplies a tracker string through a single getter, the only member declared.
 */
package cn.com.telmezo.commons.domain.event;

/**
 * 事件追踪信息
 *
 */
public interface IEventTrackerGetter {

    String getTracker();

}
