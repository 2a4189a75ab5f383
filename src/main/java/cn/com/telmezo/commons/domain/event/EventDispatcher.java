/*
 * Keeps a tree of event classes that mirrors their inheritance below Event, and each node holds
 * its own listeners. dispatch runs the listeners of the nearest registered class, then those of
 * each ancestor up to the root; events with the cluster or global bit are then passed to the
 * INoLocalEventHandler. dispatchFromOther runs only local listeners and forwards nothing. init
 * must run after clusterName and eventReceiver are set: it publishes this instance through get(),
 * builds the cluster topic and starts the receiver.
 */
package cn.com.telmezo.commons.domain.event;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.core.util.UUIDGenerator;
import cn.com.telmezo.commons.domain.event.receive.IEventReceiver;
import cn.com.telmezo.commons.domain.event.store.INoLocalEventHandler;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

/**
 * 事件派发类
 *
 */
public class EventDispatcher {

    /**
     * Set by init and returned by get(). It is null before any init, and the last instance to run
     * init replaces earlier ones.
     */
    private static volatile EventDispatcher dispatcher;

    /**
     * Root nodes, one for each direct subclass of Event that has been registered. Tree building is
     * serialized by locking this list.
     */
    private final List<EventClazzNode> eventClazzList = new ArrayList<>();

    private GsonBuilder builder;

    private Map<Class, List<EventListener>> listenerMap;

    /**
     * Filled only as a side effect of the EventClazzNode constructor, and gives exact-class lookup
     * of nodes.
     */
    private Map<Class, EventClazzNode> eventClazzNodeMap;

    private INoLocalEventHandler noLocalEventHandler;

    private IEventReceiver eventReceiver;

    private String clusterTopicPrev = "event-dispatcher-cluster-topic-";// 事件派发器集群主题前缀

    private String globalTopic = "event-dispatcher-global-topic";// 事件派发器广播（所有集群）主题

    private String clusterName;

    private String clusterTopic = "";

    private String clusterNodeName;

    public EventDispatcher() {
        this.builder = new GsonBuilder();
        this.builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        listenerMap = new ConcurrentHashMap<>(1000, (float) 0.75, 1000);
        eventClazzNodeMap = new ConcurrentHashMap<>(1000, (float) 0.75, 1000);
    }

    public void setNoLocalEventHandler(INoLocalEventHandler noLocalEventHandler) {
        this.noLocalEventHandler = noLocalEventHandler;
    }

    public void setEventReceiver(IEventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    @PostConstruct
    public void init() {
        // Assigned before the checks, so get() returns this instance even when a check below
        // throws.
        dispatcher = this;
        if (StringUtils.isEmpty(this.clusterTopicPrev)) {
            throw new SystemException("clusterTopicPrev未配置");
        }

        if (StringUtils.isEmpty(this.clusterName)) {
            throw new SystemException("clusterName未配置");
        }
        this.clusterTopic = this.clusterTopicPrev + EventDispatcher.get().getClusterName();
        this.clusterNodeName = UUIDGenerator.generate(this.clusterName);
        if (this.eventReceiver == null) {
            throw new SystemException("eventReceiver未配置");
        }
        // 启动监听
        this.eventReceiver.start();
    }

    public static EventDispatcher get() {
        return dispatcher;
    }

    /**
     * 删除监听器
     */
    public <T extends Event> EventDispatcher removeEventListener(Class<T> clazz, EventListener listener) {
        EventClazzNode node = this.eventClazzNodeMap.get(clazz);
        if (node != null) {
            node.listeners.remove(listener);
        }
        return dispatcher;
    }

    /**
     * 添加监听器，只有Event的子类可以被添加
     */
    public <T extends Event> EventDispatcher addEventListener(Class<T> clazz, EventListener listener) {
        synchronized (this.eventClazzList) {
            // Yields the class path from root to clazz. For example, C extends B extends Event
            // gives [B, C]. Passing Event.class itself yields an empty list, and get(0) then
            // throws.
            List<Class> allClazz = this.splitAllEventClazz(clazz);
            EventClazzNode currentTopNode = null;
            for (EventClazzNode node : this.eventClazzList) {
                if (node.clazz.equals(allClazz.get(0))) {
                    currentTopNode = node;
                    break;
                }
            }
            if (currentTopNode == null) {
                currentTopNode = new EventClazzNode(allClazz.get(0));
                this.eventClazzList.add(currentTopNode);
            }
            allClazz.remove(0);
            this.addEventClazzNodeInternal(currentTopNode, allClazz);
        }

        // The path ends with clazz itself, so the tree build above has created its node and
        // registered it in the map.
        List<EventListener> listeners = this.eventClazzNodeMap.get(clazz).listeners;
        listeners.add(listener);
        return dispatcher;
    }

    private List<Class> splitAllEventClazz(Class clazz) {
        List<Class> ls = new ArrayList<>(), result = new ArrayList<>();
        Class currentClazz = clazz;
        // Climbs superclasses and stops only on reaching Event.
        while (!currentClazz.equals(Event.class)) {
            ls.add(currentClazz);

            currentClazz = currentClazz.getSuperclass();
        }
        // Reverses the child-first list so the root comes first.
        for (int i = ls.size() - 1; i >= 0; i--) {
            result.add(ls.get(i));
        }
        return result;
    }

    /**
     * Descends one level per call, reusing a matching child or creating and linking a new one. It
     * removes the head of clazzList each time, consuming the caller's list.
     */
    private void addEventClazzNodeInternal(EventClazzNode parentNode, List<Class> clazzList) {
        if (clazzList.size() == 0) {
            return;
        }

        EventClazzNode node = null;

        for (EventClazzNode child : parentNode.children) {
            if (child.clazz.equals(clazzList.get(0))) {
                node = child;
                break;
            }
        }

        if (node == null) {
            node = new EventClazzNode(clazzList.get(0));
            node.parent = parentNode;
            parentNode.children.add(node);
        }

        clazzList.remove(0);
        addEventClazzNodeInternal(node, clazzList);
    }

    /**
     * 分发事件
     */
    public <T extends Event> void dispatch(T event) {
        // Finds the nearest registered class, so a subclass without its own node still reaches its
        // ancestors' listeners.
        EventClazzNode node = this.nearestEventClazzNode(event.getClass());

        // Local listeners run only for events with the local bit.
        if (node != null && event.isLocal()) {
            dispatchInternal(node, event);
        }

        // Only cluster or global events go on to the handler.
        if (!event.isCluster() && !event.isGlobal()) {
            return;
        }

        if (this.noLocalEventHandler == null) {
            // Thrown after any local listeners have already handled the event.
            throw new SystemException("未配置非本地事件处理器");
        }

        this.noLocalEventHandler.handle(event);
    }

    /**
     * Runs the listeners whatever the event's scope bits are, and never calls noLocalEventHandler,
     * so events received from elsewhere are not sent on again.
     */
    public <T extends Event> void dispatchFromOther(T event) {
        EventClazzNode node = this.nearestEventClazzNode(event.getClass());
        if (node != null) {
            dispatchInternal(node, event);
        }
    }

    /**
     * The node of the nearest class, up from clazz, that has one, so a subclass without listeners
     * of its own still reaches its ancestors' listeners; null when none has.
     */
    private EventClazzNode nearestEventClazzNode(Class clazz) {
        EventClazzNode node = null;
        // Stops at the first class that has a node, or at Event, reassigning the parameter as it
        // climbs.
        for (; node == null && clazz != Event.class; clazz = clazz.getSuperclass()) {
            node = this.eventClazzNodeMap.get(clazz);
        }
        return node;
    }

    /**
     * Runs this node's listeners first, then recurses into each parent, so for C extends B, C's
     * listeners run before B's. A PromptException is swallowed so later listeners still run; any
     * other exception propagates and stops the chain.
     */
    private <T extends Event> void dispatchInternal(EventClazzNode node, T event) {
        if (node.listeners != null && node.listeners.size() > 0) {
            for (EventListener eventListener : node.listeners) {
                try {
                    eventListener.handle(event);
                } catch (PromptException e) {
                    //ignore
                }
            }
        }
        if (node.parent != null) {
            dispatchInternal(node.parent, event);
        }
    }

    public String getClusterTopicPrev() {
        return clusterTopicPrev;
    }

    public void setClusterTopicPrev(String clusterTopicPrev) {
        this.clusterTopicPrev = clusterTopicPrev;
    }

    public String getGlobalTopic() {
        return globalTopic;
    }

    public void setGlobalTopic(String globalTopic) {
        this.globalTopic = globalTopic;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterTopic() {
        return clusterTopic;
    }

    public String getClusterNodeName() {
        return clusterNodeName;
    }

    /**
     * Tree node for one event class. Creating it also registers it in eventClazzNodeMap.
     */
    private final class EventClazzNode {

        private Class<? extends Event> clazz;

        /**
         * Copy-on-write so dispatch can iterate while listeners are added or removed concurrently.
         */
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

        private EventClazzNode parent;

        /**
         * Plain list, changed only while eventClazzList is locked.
         */
        private final List<EventClazzNode> children = new ArrayList<>();

        private EventClazzNode(Class<? extends Event> clazz) {
            this.clazz = clazz;
            eventClazzNodeMap.put(clazz, this);
        }
    }
}
