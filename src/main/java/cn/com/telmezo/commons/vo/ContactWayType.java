/*
 * Embeddable contact channel type stored as an integer code in the non-null contact_way_type
 * column. Private constant instances hold the codes 1 to 5 for mobile, email, phone, QQ and
 * WeChat; each is method compares a constant's code with this value, and each do method copies
 * that code in. Static helpers build an IN condition over a list, set or array of types, and
 * getCurrentCondition2 builds an equality condition on the current code.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ContactWayType implements IConditionValueObject {

  private static final long serialVersionUID = 0L;

  /**
   * Only the value fields of these constants are read, and comparisons put the non-null constant
   * first, so an unset value simply returns false.
   */
  private static final ContactWayType MOBILE = new ContactWayType(1),
      EMAIL = new ContactWayType(2), PHONE = new ContactWayType(3), QQ = new ContactWayType(4),
      WECHAT = new ContactWayType(5);

  @Column(name = "contact_way_type", nullable = false)
  private Integer value;

  public ContactWayType() {}

  /**
   * The source must be non-null; the copy takes its code as is.
   */
  public ContactWayType(ContactWayType contactWayType) {
    this.value = contactWayType.value;
  }

  private ContactWayType(Integer value) {
    this.value = value;
  }

  public boolean isMobile() {
    return MOBILE.value.equals(this.value);
  }

  public void doMobile() {
    this.value = MOBILE.value;
  }

  public boolean isEmail() {
    return EMAIL.value.equals(this.value);
  }

  public void doEmail() {
    this.value = EMAIL.value;
  }

  public boolean isPhone() {
    return PHONE.value.equals(this.value);
  }

  public void doPhone() {
    this.value = PHONE.value;
  }

  public boolean isQQ() {
    return QQ.value.equals(this.value);
  }

  public void doQQ() {
    this.value = QQ.value;
  }

  public boolean isWechat() {
    return WECHAT.value.equals(this.value);
  }

  public void doWechat() {
    this.value = WECHAT.value;
  }

  /**
   * Wraps the array with Arrays.asList and delegates to the List overload.
   */
  public static Condition2 getContactWayTypeListCondition2(String alias, String attribute,
      ContactWayType... contactWayTypes) {
    return getContactWayTypeListCondition2(alias, attribute, Arrays.asList(contactWayTypes));
  }

  public static Condition2 getContactWayTypeListCondition2(String alias, String attribute,
      List<ContactWayType> contactWayTypes) {
    // The condition targets alias.attribute.value, e.g. "c.type.value" for alias "c" and attribute
    // "type", and receives the given ContactWayType objects as they are.
    return Condition2.get(null).in(IConditionValueObject.getFullAttribute(alias, attribute), null,
        contactWayTypes);
  }

  public static Condition2 getContactWayTypeListCondition2(String alias, String attribute,
      Set<ContactWayType> contactWayTypes) {
    return Condition2.get(null).in(IConditionValueObject.getFullAttribute(alias, attribute), null,
        contactWayTypes);
  }

  public Condition2 getCurrentCondition2(String alias, String attribute) {
    if (this.value == null) {
      return null;
    }
    return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute),
        this.value);
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof ContactWayType))
      return false;
    else {
      ContactWayType pk = (ContactWayType) obj;
      if ((this.value == null && pk.value != null)
          || (this.value != null && !this.value.equals(pk.value))) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int prime = 31;
    int hash = 17;
    if (this.value != null) {
      hash = hash * prime + this.value.hashCode();
    }
    return hash;
  }

}
