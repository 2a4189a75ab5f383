/*
 * JPA entity for event_idempotent_global_store holding one tracker string per row with its
 * creation time; it has the same shape as the cluster store but writes to its own table.
 */
package cn.com.telmezo.commons.domain.event.store;

import cn.com.telmezo.commons.iam.IamEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "event_idempotent_global_store")
public class EventIdempotentGlobalStore implements IamEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key: each tracker can occur once in this table, and it is limited to 50 characters.
     */
    @Id
    @Column(name = "tracker_", length = 50, nullable = false)
    private String tracker;

    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Sets created to now; call it, or setCreated, before the row is persisted because the column
     * does not allow null.
     */
    public void init() {
        this.created = new Date();
    }

    public String getTracker() {
        return this.tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
