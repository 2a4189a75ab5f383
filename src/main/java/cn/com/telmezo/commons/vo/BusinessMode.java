/*
 * Embeddable business mode stored as an integer in business_mode: 1 for platform, 2 for vertical,
 * or null when unset. The do methods set the code and return this, and the condition methods build
 * an equality condition on the mode's value path for queries.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class BusinessMode implements IConditionValueObject {
  private static final long serialVersionUID = 0L;
  private static final Integer PLATFORM = 1, VERTICAL = 2;

  @Column(name = "business_mode")
  private Integer value;

  public BusinessMode() {}

  /**
   * A null source leaves the value unset instead of failing.
   */
  public BusinessMode(BusinessMode businessMode) {
    if (businessMode != null) {
      this.value = businessMode.value;
    }
  }

  public boolean isPlatform() {
    return PLATFORM.equals(this.value);
  }

  public BusinessMode doPlatform() {
    if (!PLATFORM.equals(this.value)) {
      this.value = PLATFORM;
    }
    return this;
  }

  public boolean isVertical() {
    return VERTICAL.equals(this.value);
  }

  public BusinessMode doVertical() {
    if (!VERTICAL.equals(this.value)) {
      this.value = VERTICAL;
    }
    return this;
  }

  /**
   * With alias "o" and attribute "mode", this yields the condition o.mode.value equal to 1.
   */
  public static Condition2 getPlatformCondition2(String alias, String attribute) {
    return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute),
        PLATFORM);
  }

  public static Condition2 getVerticalCondition2(String alias, String attribute) {
    return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute),
        VERTICAL);
  }

  public Condition2 getCurrentCondition2(String alias, String attribute) {
    // No condition when unset, so callers can leave the filter out.
    if (this.value == null) {
      return null;
    }
    return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute),
        this.value);
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof BusinessMode))
      return false;
    else {
      BusinessMode pk = (BusinessMode) obj;
      if ((this.value == null && pk.value != null)
          || (this.value != null && !this.value.equals(pk.value))) {
        return false;
      }
    }
    return true;
  }

  /**
   * An unset value hashes to 17; a value of 1 gives 17 * 31 + 1 = 528, matching equals, which
   * treats two unset values as equal.
   */
  public int hashCode() {
    int prime = 31;
    int hash = 17;
    if (this.value != null) {
      hash = hash * prime + this.value.hashCode();
    }
    return hash;
  }

}
