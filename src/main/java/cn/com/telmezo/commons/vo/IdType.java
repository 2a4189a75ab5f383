/*
 * Embeddable value object that stores an identity-document type as one integer code in the
 * non-null id_type column. A set of private constants gives the known codes (1 to 10, 12, 13 and
 * 14). The is methods test the stored code against these constants, and the do methods overwrite
 * it in place and return this for chaining. getIdTypeMap maps display labels to types and
 * getIdTypeName maps the code back to a label. Static and instance helpers turn a code or a group
 * of types into Condition2 query conditions on a caller-named property.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;
import cn.com.telmezo.commons.iam.IamValueObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class IdType implements IamValueObject {
	/**
	 * Builds a new label-to-type map on each call; LinkedHashMap keeps insertion order, so
	 * iteration yields the types in code order. The values are the shared constants themselves,
	 * which every is and do method reads, so a do method called on a map value would change those
	 * constants for all instances.
	 */
	public static Map<String, IdType> getIdTypeMap() {
		Map<String, IdType> map = new LinkedHashMap<>(13);
		map.put("身份证", ID);
		map.put("户口本", RESIDENCE_BOOKLET);
		map.put("港澳通行证", HONG_KONG_MACAO_PASS);
		map.put("回乡证", MAINLAND_TRAVEL_PERMIT_FOR_HONG_KONG_AND_MACAO_RESIDENT);
		map.put("台胞证", MTP);
		map.put("军官证", OFFICER_CERTIFICATE);
		map.put("警官证", POLICE_ID);
		map.put("出生证", CHILD_ID);
		map.put("香港身份证", HKID);
		map.put("护照", PASSPORT);
		map.put("结婚证", MARRIAGE_LICENSE);
		map.put("台湾通行证", TAIWAN_PASS);
		map.put("其它", OTHER);
		return map;
	}

	/**
	 * Rebuilds the code-to-label table on each call and looks up the current code; a null code,
	 * 11, or any other code outside the table yields null.
	 */
	public String getIdTypeName() {
		Map<Integer, String> map = new LinkedHashMap<>(13);
		map.put(1, "身份证");
		map.put(2, "户口本");
		map.put(3, "港澳通行证");
		map.put(4, "回乡证");
		map.put(5, "台胞证");
		map.put(6, "军官证");
		map.put(7, "警官证");
		map.put(8, "出生证");
		map.put(9, "香港身份证");
		map.put(10, "护照");
		map.put(12, "结婚证");
		map.put(13, "台湾通行证");
		map.put(14, "其它");
		return map.get(value);
	}

	public Integer getIdTypeValue() {
		return value;
	}

	/**
	 * Leaves value null, so every is method returns false and getCurrentCondition2 returns null
	 * until a do method or persistence sets a code.
	 */
	public IdType() {
	}

	/**
	 * Copies the code from another instance; a null argument throws NullPointerException.
	 */
	public IdType(IdType idType) {
		this.value = idType.value;
	}

	@Column(name = "id_type", nullable = false)
	private Integer value;

	public IdType(Integer value) {
		this.value = value;
	}

	public boolean isId() {
		// Calling equals on the constant's code rather than on value lets a null value return
		// false instead of throwing; the other is methods use the same order.
		return ID.value.equals(value);
	}

	public boolean isResidence_Booklet() {
		return RESIDENCE_BOOKLET.value.equals(value);
	}

	public boolean isHong_Kong_Macao_Pass() {
		return HONG_KONG_MACAO_PASS.value.equals(value);
	}

	public boolean isMainand_Travel_Permit_For_Hong_Kong_And_Macao_Resident() {
		return MAINLAND_TRAVEL_PERMIT_FOR_HONG_KONG_AND_MACAO_RESIDENT.value.equals(value);
	}

	public boolean isMtp() {
		return MTP.value.equals(value);
	}

	public boolean isOfficer_Certificate() {
		return OFFICER_CERTIFICATE.value.equals(value);
	}

	public boolean isPolice_Id() {
		return POLICE_ID.value.equals(value);
	}

	public boolean isChild_Id() {
		return CHILD_ID.value.equals(value);
	}

	public boolean isHkid() {
		return HKID.value.equals(value);
	}

	public boolean isPassport() {
		return PASSPORT.value.equals(value);
	}

	public boolean isMarriage_License() {
		return MARRIAGE_LICENSE.value.equals(value);
	}

	public boolean isTaiwan_Pass() {
		return TAIWAN_PASS.value.equals(value);
	}

	public boolean isOther() {
		return OTHER.value.equals(value);
	}

	/**
	 * 设置值为ID.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doId() {
		// Reassigns only this instance's field to the constant's Integer, so a later do call on
		// this instance leaves the constant untouched.
		value = ID.value;
		return this;
	}

	/**
	 * 设置值为RESIDENCE_BOOKLET.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doResidenceBooklet() {
		value = RESIDENCE_BOOKLET.value;
		return this;
	}

	/**
	 * 设置值为HONG_KONG_MACAO_PASS.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doHKMACAOPass() {
		value = HONG_KONG_MACAO_PASS.value;
		return this;
	}

	/**
	 * 设置值为MAINLAND_TRAVEL_PERMIT_FOR_HONG_KONG_AND_MACAO_RESIDENT.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doMainLandTravelPermitForHKMACAOResident() {
		value = MAINLAND_TRAVEL_PERMIT_FOR_HONG_KONG_AND_MACAO_RESIDENT.value;
		return this;
	}

	/**
	 * 设置值为MTP.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doMTP() {
		value = MTP.value;
		return this;
	}

	/**
	 * 设置值为OFFICER_CERTIFICATE.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doOfficerCertificate() {
		value = OFFICER_CERTIFICATE.value;
		return this;
	}

	/**
	 * 设置值为POLICE_ID.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doPoliceId() {
		value = POLICE_ID.value;
		return this;
	}

	/**
	 * 设置值为CHILD_ID.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doChildId() {
		value = CHILD_ID.value;
		return this;
	}

	/**
	 * 设置值为HKID.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doHKId() {
		value = HKID.value;
		return this;
	}

	/**
	 * 设置值为PASSPORT.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doPassPort() {
		value = PASSPORT.value;
		return this;
	}

	/**
	 * 设置值为MARRIAGE_LICENSE.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doMarriageLicense() {
		value = MARRIAGE_LICENSE.value;
		return this;
	}

	/**
	 * 设置值为TAIWAN_PASS.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doTaiwanPass() {
		value = TAIWAN_PASS.value;
		return this;
	}

	/**
	 * 设置值为OTHER.
	 * 
	 * @return 返回本身，方便链式调用.
	 */
	public IdType doOther() {
		value = OTHER.value;
		return this;
	}

	/**
	 * Builds an in condition over the full attribute path using the IdType objects themselves, not
	 * their integer codes as getCurrentCondition2 does; the varargs form wraps the array with
	 * Arrays.asList.
	 */
	public static Condition2 getIdTypeListCondition2(String propertyAlias, String propertyName,
			IdType... idTypes) {
		return Condition2.get(null).in(IConditionValueObject.getFullAttribute(propertyAlias, propertyName),
				Arrays.asList(idTypes));
	}

	public static Condition2 getIdTypeListCondition2(String propertyAlias, String propertyName,
			List<IdType> idTypes) {
		return Condition2.get(null).in(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), idTypes);
	}

	public static Condition2 getIdTypeListCondition2(String propertyAlias, String propertyName,
			Set<IdType> idTypes) {
		return Condition2.get(null).in(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), idTypes);
	}

	/**
	 * Returns null rather than a condition when no code is set, so callers must check before
	 * combining; otherwise it matches the column against the raw integer code.
	 */
	public Condition2 getCurrentCondition2(String propertyAlias, String propertyName) {
		if (value == null) {
			return null;
		}
		return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(propertyAlias, propertyName), value);
	}

	/********************************************************************************
	 ** 一些常规的值
	 ********************************************************************************/
	private static final IdType ID = new IdType(1);

	private static final IdType RESIDENCE_BOOKLET = new IdType(2);

	private static final IdType HONG_KONG_MACAO_PASS = new IdType(3);

	private static final IdType MAINLAND_TRAVEL_PERMIT_FOR_HONG_KONG_AND_MACAO_RESIDENT = new IdType(4);

	private static final IdType MTP = new IdType(5);

	private static final IdType OFFICER_CERTIFICATE = new IdType(6);

	private static final IdType POLICE_ID = new IdType(7);

	private static final IdType CHILD_ID = new IdType(8);

	private static final IdType HKID = new IdType(9);

	private static final IdType PASSPORT = new IdType(10);

	/**
	 * Codes jump from 10 to 12; no constant or label uses 11.
	 */
	private static final IdType MARRIAGE_LICENSE = new IdType(12);

	private static final IdType TAIWAN_PASS = new IdType(13);

	private static final IdType OTHER = new IdType(14);

	private static final long serialVersionUID = 0L;

	/**
	 * Two instances are equal when both codes are null or both are equal Integers, which keeps
	 * this consistent with hashCode below.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof IdType == false) {
			return false;
		}

		IdType pk = (IdType) obj;
		if (this.value == null && pk.value != null) {
			return false;
		}
		if (this.value != null && this.value.equals(pk.value) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Hash is 17 for a null code, otherwise 17 * 31 + code; for PASSPORT (10) that is 527 + 10 =
	 * 537.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 17;
		if (this.value != null) {
			hash = hash * prime + this.value.hashCode();
		}
		return hash;
	}
}
