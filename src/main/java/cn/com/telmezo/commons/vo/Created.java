/*
 * Embeddable creation time stored twice, as a timestamp in created_ and as epoch milliseconds in
 * created_millisecond, both fixed after insert. doNow and setCreated keep the two in step by
 * deriving the milliseconds from the Date, and the static helper builds a range condition on the
 * timestamp for queries.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class Created implements ICreated, IConditionValueObject {
  private static final long serialVersionUID = 0L;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_", nullable = false, updatable = false)
  private Date created;

  @Column(name = "created_millisecond", nullable = false, updatable = false)
  private Long createdMillisecond;

  public Created() {}

  /**
   * Copies references, so the copy shares the source's Date object; the source must be non-null.
   */
  public Created(Created created) {
    this.created = created.created;
    this.createdMillisecond = created.createdMillisecond;
  }

  public static Condition2 getCreatedScopeCondition2(String alias, String attribute,
      Date createdStart, Date createdEnd) {
    // Targets alias.attribute.created, e.g. "o.created.created" for alias "o" and attribute
    // "created", bound through the named parameters createdStart and createdEnd.
    return Condition2.get(null).between(
        IConditionValueObject.getFullAttribute(alias, attribute, "created"),
        ":createdStart", ":createdEnd", createdStart, createdEnd);
  }

  public Created doNow() {
    this.created = new Date();
    this.createdMillisecond = this.created.getTime();
    return this;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date date) {
    this.created = date;
    // The date must be non-null, because getTime is called on it.
    this.createdMillisecond = this.created.getTime();
  }

  public Long getCreatedMillisecond() {
    return createdMillisecond;
  }

  /**
   * Both fields must match, with null matching only null.
   */
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof Created))
      return false;
    else {
      Created pk = (Created) obj;
      if ((this.created == null && pk.created != null)
          || (this.created != null && !this.created.equals(pk.created))) {
        return false;
      }
      if ((this.createdMillisecond == null && pk.createdMillisecond != null)
          || (this.createdMillisecond != null
              && !this.createdMillisecond.equals(pk.createdMillisecond))) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int prime = 31;
    int hash = 17;
    if (this.created != null) {
      hash = hash * prime + this.created.hashCode();
    }
    if (this.createdMillisecond != null) {
      hash = hash * prime + this.createdMillisecond.hashCode();
    }
    return hash;
  }
}
