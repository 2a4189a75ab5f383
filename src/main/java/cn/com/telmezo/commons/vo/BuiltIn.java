/*
 * Embeddable yes/no flag marking a row as built in, stored in the built_in column through a
 * wrapped YesNo. The flag starts unset and is set by doBuiltIn or doNonBuiltIn, which create the
 * YesNo on first use and return this for chaining.
 */
package cn.com.telmezo.commons.vo;


import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class BuiltIn implements IConditionValueObject {

  private static final long serialVersionUID = 0L;

  /**
   * Not updatable, so JPA writes the flag on insert only and later changes are not saved.
   */
  @AttributeOverride(name = "value",
      column = @Column(name = "built_in", nullable = false, updatable = false))
  private YesNo yesNo;

  public BuiltIn() {}

  public BuiltIn(BuiltIn builtIn) {
    // The source must be non-null; its YesNo is passed to a new YesNo instead of being shared.
    this.yesNo = new YesNo(builtIn.yesNo);
  }

  /**
   * False until yesNo is set, by doBuiltIn, doNonBuiltIn or loading.
   */
  public boolean isBuiltIn() {
    return yesNo != null && yesNo.isYes();
  }

  public BuiltIn doBuiltIn() {
    if (this.yesNo == null) {
      this.yesNo = new YesNo();
    }
    this.yesNo.doYes();
    return this;
  }

  public BuiltIn doNonBuiltIn() {
    if (this.yesNo == null) {
      this.yesNo = new YesNo();
    }
    this.yesNo.doNo();
    return this;
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof BuiltIn))
      return false;
    else {
      BuiltIn pk = (BuiltIn) obj;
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

}
