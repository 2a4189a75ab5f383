/*
 * Stores a yes/no flag as a single Integer column (yes_no), 1 for yes and 2 for no, embeddable in
 * an entity. A null value means "unset": the no-arg and copy-from-null constructors leave it null.
 * doYes/doNo change the flag in place and return the same object for chaining. The static
 * condition builders filter on a fixed flag, while the getCurrent* methods filter on this
 * instance's value and yield nothing when it is unset. equals and hashCode depend only on value.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class YesNo implements IConditionValueObject {

    private static final long serialVersionUID = 0L;

    private static final Integer FLAG_YES = 1;
    private static final Integer FLAG_NO = 2;

    private static final YesNo YES = new YesNo(YesNo.FLAG_YES);
    private static final YesNo NO = new YesNo(YesNo.FLAG_NO);

    /**
     * Display names keyed by flag. getYesNoName returns null for a null value or for any value
     * other than 1 or 2.
     */
    private static Map<Integer, String> yesNoMap = new HashMap<Integer, String>();
    static {
        yesNoMap.put(FLAG_YES, "是");
        yesNoMap.put(FLAG_NO, "否");
    }
    
    @Column(name = "yes_no", nullable = false)
    private Integer value;

    public YesNo() {
    }
    
    //复制构造方法
    public YesNo(YesNo yesNo) {
        // Copying a null source leaves value null, the same as the no-arg constructor.
        if(yesNo != null) {
            this.value = yesNo.value;
        }
    }

    private YesNo(Integer flag) {
        this.value = flag;
    }

    public String getYesNoName() {
        return yesNoMap.get(value);
    }
    
    public boolean isYes() {
        return FLAG_YES.equals(this.value);
    }
    
    public YesNo doYes() {
        // Writes only when the flag differs and returns this, so new YesNo().doYes().isYes() is
        // true.
        if(!FLAG_YES.equals(this.value)) {
            this.value = FLAG_YES;
        }
        return this;
    }

    public boolean isNo() {
        return FLAG_NO.equals(this.value);
    }
    
    public YesNo doNo() {
        if(!FLAG_NO.equals(this.value)) {
            this.value = FLAG_NO;
        }
        return this;
    }
    
    //CoditionVo////////////////////////////////////////////////////////////////////////////////////////////////////

	//返回表示是的Condition对象
    public static Condition2 getYesCondition2(String alias, String attribute) {
        return Condition2
                .get(null)
                .eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_YES);
    }
    

	//返回表示否的Condition对象
    public static Condition2 getNoCondition2(String alias, String attribute) {
        return Condition2
                .get(null)
                .eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_NO);
    }
    
    /**
     * An unset value returns an empty string, so concatenating the result adds no clause.
     */
    public String getCurrentCoditionString(String alias, String attribute) {
        if (this.value == null) {
            return "";
        }
        // For alias "u", attribute "active" and value 1 this returns " and u.active.value = 1".
        return " and " + alias + "." + attribute + ".value = " + this.value;
    }

    public Condition2 getCurrentCondition2(String alias, String attribute) {
        // Returns null rather than a condition when the value is unset, so callers must check for
        // null before using it.
        if (this.value == null) {
            return null;
        }
        return Condition2
                .get(null)
                .eq(IConditionValueObject.getFullAttribute(alias, attribute), this.value);
    }
    
    public Integer getValue() {
        return value;
    }

    /**
     * Package-private, so code outside this package can change the flag only through doYes and
     * doNo.
     */
    void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof YesNo)) {
            return false;
        }
        YesNo pk = (YesNo)obj;
        // Two unset instances are equal, because a null value matches only another null value.
        if((this.value == null && pk.value != null) || (this.value != null && !this.value.equals(pk.value))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {   
        final int prime = 31;   
        // An unset value hashes to 17, and value 1 hashes to 17 * 31 + 1 = 528, matching equals,
        // which also compares only value.
        int hash = 17;
        if(this.value != null) {
            hash = hash * prime + this.value.hashCode();
        }
        return hash;   
    }
}
