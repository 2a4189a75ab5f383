/*
 * Embeddable soft-delete flag stored in the deleted_ column through a wrapped YesNo. The flag
 * starts unset; doDeleted and doNotDeleted create the YesNo on first use, set it and return this
 * for chaining. getNoDeleted supplies a query condition for rows not marked deleted.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

@Embeddable
public class Deleted implements IConditionValueObject {
  private static final long serialVersionUID = 0L;

  @Embedded
  @AttributeOverride(name = "value", column = @Column(name = "deleted_", nullable = false))
  protected YesNo yesNo;

  public Deleted() {}

  /**
   * The source must be non-null; its YesNo is passed to a new YesNo instead of being shared.
   */
  public Deleted(Deleted deleted) {
    this.yesNo = new YesNo(deleted.yesNo);
  }

  /**
   * False until yesNo is set, by doDeleted, doNotDeleted or loading.
   */
  public boolean isDeleted() {
    return yesNo != null && yesNo.isYes();
  }

  public Deleted doDeleted() {
    if (this.yesNo == null) {
      this.yesNo = new YesNo();
    }
    this.yesNo.doYes();
    return this;
  }

  public Deleted doNotDeleted() {
    if (this.yesNo == null) {
      this.yesNo = new YesNo();
    }
    this.yesNo.doNo();
    return this;
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof Deleted))
      return false;
    else {
      Deleted pk = (Deleted) obj;
      if ((this.yesNo == null && pk.yesNo != null)
          || (this.yesNo != null && !this.yesNo.equals(pk.yesNo))) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int prime = 31;
    int hash = 17;
    if (this.yesNo != null) {
      hash = hash * prime + this.yesNo.hashCode();
    }
    return hash;
  }

  public static Condition2 getNoDeleted(String alias, String attribute) {
    // Appends ".yesNo" to the attribute, so attribute "deleted" becomes "deleted.yesNo" before
    // YesNo builds its no condition.
    return YesNo.getNoCondition2(alias, attribute + ".yesNo");
  }

}
