/*
 * JPA entity for event_store that keeps one serialized event per tracker, with its runtime class
 * name, scope and delivery bookkeeping. init sets the starting state (creation time, status 2,
 * zero tries), doSending moves the status to 3 and stamps sendTime, and doSend moves it to 4. It
 * implements IEventScope so an event's scope can be copied onto the row, and
 * DefaultNoLocalEventHandler fills content with the event's JSON before creating it.
 */
package cn.com.telmezo.commons.domain.event.store;

import cn.com.telmezo.commons.domain.event.IEventScope;
import cn.com.telmezo.commons.iam.IamEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "event_store")
public class EventStore implements IamEntity, IEventScope {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "tracker_", length = 50, nullable = false)
    private String tracker;

    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Status codes set in this class: 2 after init, 3 after doSending, 4 after doSend; any other
     * value can only arrive through setSendStatus.
     */
    @Column(name = "send_status", nullable = false)
    private Integer sendStatus;

    /**
     * Starts at 0 from init; nothing in this class increments it.
     */
    @Column(name = "tries_", nullable = false)
    private Integer tries;

    /**
     * Nullable and stays null until doSending or setSendTime runs.
     */
    @Column(name = "send_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date sendTime;

    /**
     * Fully qualified runtime class name of the stored event, paired with the JSON in content;
     * names over 300 characters exceed the column.
     */
    @Column(name = "clazz_name", length = 300, nullable = false)
    private String eventClazzName;

    /**
     * Primitive int, so a row whose scope was never set stores 0.
     */
    @Column(name = "scope_")
    private int scope;

    /**
     * Mapped as a large object so the event JSON is not bound by a column length.
     */
    @Lob
    @Column(name = "event_content", nullable = false)
    private String content;

    public void init() {
        this.created = new Date();
        this.sendStatus = 2;
        this.tries = 0;
    }

    /**
     * Changes only the status; tries and sendTime are left as they were.
     */
    public void doSend() {
        this.sendStatus = 4;
    }

    public void doSending() {
        this.sendStatus = 3;

        this.sendTime = new Date();
    }

    public String getTracker() {
        return this.tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    @Override
    public int getScope() {
        return this.scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Integer getSendStatus() {
        return this.sendStatus;
    }

    public void setSendStatus(Integer sendStatus) {
        this.sendStatus = sendStatus;
    }

    public Integer getTries() {
        return this.tries;
    }

    public void setTries(Integer tries) {
        this.tries = tries;
    }

    public Date getSendTime() {
        return this.sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getEventClazzName() {
        return this.eventClazzName;
    }

    public void setEventClazzName(String eventClazzName) {
        this.eventClazzName = eventClazzName;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
