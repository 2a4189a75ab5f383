/*
 * Value-object contract that builds dotted attribute paths for query conditions and offers
 * optional per-value conditions, each of which defaults to null.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;
import cn.com.telmezo.commons.iam.IamValueObject;

public interface IConditionValueObject extends IamValueObject {

  /**
   * Alias "o" and attribute "mode" give "o.mode.value"; an empty alias gives "mode.value".
   */
  static String getFullAttribute(String alias, String attribute) {
    StringBuilder sb = new StringBuilder(64);
    if (StringUtils.isNotEmpty(alias)) {
      sb.append(alias);
      sb.append(".");
    }
    sb.append(attribute);
    sb.append(".value");
    return sb.toString();
  }

  /**
   * Same as the two-argument form but ends with voAttr, e.g. "o.created.created".
   */
  static String getFullAttribute(String alias, String attribute, String voAttr) {
    StringBuilder sb = new StringBuilder(64);
    if (StringUtils.isNotEmpty(alias)) {
      sb.append(alias);
      sb.append(".");
    }
    sb.append(attribute);
    sb.append(".");
    sb.append(voAttr);
    return sb.toString();
  }

  /**
   * The current value as a condition on alias.attribute; null where the value object gives none.
   */
  default Condition2 getCurrentCondition2(String alias, String attribute) {
    return null;
  }

  /**
   * Like getCurrentCondition2, these defaults return null unless an implementer overrides them.
   */
  default Condition2 getCurrentCodition2(String alias, String attribute) {
    return null;
  }

  default String getCurrentCoditionString(String alias, String attribute) {
    return null;
  }

}
