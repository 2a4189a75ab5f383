/*
 * Models a four-state lifecycle stored as an integer in column status_: draft 1, enable 2, disable
 * 3 and archive 4, with display names and query-condition builders. Each do method moves to one
 * state and records, in a transient flag that is not persisted, whether the value actually
 * changed. A caller reads that flag through isChanged right after the call. The static builders
 * filter on one fixed state, on a group of states, or on everything not archived, and the instance
 * builders filter on the current value.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class Status implements IConditionValueObject {

	private static final long serialVersionUID = 0L;

	private final static Integer FLAG_DRAFT   = Integer.valueOf(1);
	private final static Integer FLAG_ENABLE  = Integer.valueOf(2);
	private final static Integer FLAG_DISABLE = Integer.valueOf(3);
	private final static Integer FLAG_ARCHIVE = Integer.valueOf(4);

	private final static Status DRAFT   = new Status(FLAG_DRAFT);
	private final static Status ENABLE  = new Status(FLAG_ENABLE);
	private final static Status DISABLE = new Status(FLAG_DISABLE);
	private final static Status ARCHIVE = new Status(FLAG_ARCHIVE);

	/**
	 * Code-to-name map shared by all instances and returned as is by getStatusMap.
	 */
	private static Map<Integer, String> statusMap;

	static {
		statusMap = new HashMap<>();
		statusMap.put(FLAG_DRAFT, "新建");
		statusMap.put(FLAG_ENABLE, "启用");
		statusMap.put(FLAG_DISABLE, "禁用");
		statusMap.put(FLAG_ARCHIVE, "封存");
	}

	@Column(name = "status_", nullable = false)
	private Integer value;

	@Transient
	private transient boolean changed;

	public Status() {
		super();
	}

	public Status(Status status) {
		super();
		// Copies only the stored value, so the copy's changed flag starts out false.
		this.value = status.value;
	}

	private Status(Integer value) {
		super();
		this.value = value;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * 设置为草稿
	 */
	public Status doDraft() {
		// Reset first so the flag reflects only this call: calling doEnable twice on a draft
		// leaves changed true after the first call and false after the second.
		changed = false;
		if (!FLAG_DRAFT.equals(value)) {
			value = FLAG_DRAFT;
			changed = true;
		}
		return this;
	}

	/**
	 * 是否是草稿
	 * @return
	 */
	public boolean isDraft() {
		return FLAG_DRAFT.equals(value);
	}

	/**
	 * 启用
	 * @return
	 */
	public Status doEnable() {
		changed = false;
		if (!FLAG_ENABLE.equals(value)) {
			value = FLAG_ENABLE;
			changed = true;
		}
		return this;
	}

	/**
	 * 是否已启用
	 * @return
	 */
	public boolean isEnable() {
		return FLAG_ENABLE.equals(value);
	}

	/**
	 * 禁用
	 * @return
	 */
	public Status doDisable() {
		changed = false;
		if (!FLAG_DISABLE.equals(value)) {
			value = FLAG_DISABLE;
			changed = true;
		}
		return this;
	}

	/**
	 * 是否已禁用
	 * @return
	 */
	public boolean isDisable() {
		return FLAG_DISABLE.equals(value);
	}

	/**
	 * 封存
	 * @return
	 */
	public Status doArchive() {
		changed = false;
		if (!FLAG_ARCHIVE.equals(value)) {
			value = FLAG_ARCHIVE;
			changed = true;
		}
		return this;
	}

	/**
	 * 是否已封存
	 * @return
	 */
	public boolean isArchive() {
		return FLAG_ARCHIVE.equals(value);
	}

	/**
	 * 得到状态对应的名称
	 * @return 状态名称
	 */
	public String getStatusName() {
		// Returns null when the value is unset.
		return statusMap.get(value);
	}

	/**
	 * 得到状态Map
	 * @return 状态Map
	 */
	public static Map<Integer, String> getStatusMap() {
		return statusMap;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Status)) {
			return false;
		}

		Status pk = (Status) obj;

		if (value == null && pk.value != null
				|| value != null && (!value.equals(pk.value))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 17;

		if (value != null) {
			// A draft hashes to 17 * 31 + 1 = 528, while an unset value keeps 17.
			hash = hash * prime + value.hashCode();
		}
		return hash;
	}

	@Override
	public String getCurrentCoditionString(String alias, String attribute) {
		if (value == null) {
			return "";
		}
		// Plain-text variant of the condition; an unset value gives an empty string, so the
		// fragment can always be appended. For alias "t", attribute "status" and value 2 it yields
		// " and t.status.value = 2".
		return " and " + alias + "." + attribute + ".value = " + value;
	}

	@Override
	public Condition2 getCurrentCodition2(String alias, String attribute) {
		if (value == null) {
			return null;
		}
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), value);
	}

	public static Condition2 getDraftCodition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_DRAFT);
	}

	public static Condition2 getEnableCodition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_ENABLE);
	}

	public static Condition2 getDisableCodition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_DISABLE);
	}

	public static Condition2 getArchiveCodition2(String alias, String attribute) {
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_ARCHIVE);
	}

	public static Condition2 getStatusCodition2(String alias, String attribute, Status... statusList) {
		// Array form that delegates to the list overload.
		return getStatusCodition2(alias, attribute, Arrays.asList(statusList));
	}

	public static Condition2 getStatusCodition2(String alias, String attribute, List<Status> statusList) {
		List<Integer> values = new ArrayList<>();
		// Collects each given status's stored code in iteration order for an in condition, and a
		// status with no value contributes null.
		for (Status status : statusList) {
			values.add(status.value);
		}
		return Condition2.get(null)
				.in(IConditionValueObject.getFullAttribute(alias, attribute), values);
	}

	public static Condition2 getStatusCodition2(String alias, String attribute, Set<Status> statusList) {
		List<Integer> values = new ArrayList<>();
		for (Status status : statusList) {
			values.add(status.value);
		}
		return Condition2.get(null)
				.in(IConditionValueObject.getFullAttribute(alias, attribute), values);
	}

	/**
	 * 根据是否为空，得到不同的状态查询条件
	 * @param alias
	 * @param attribute
	 * @return
	 */
	public Condition2 getBasicCurrentCondition2(String alias, String attribute) {
		// An unset value matches every state except archive, while a set value matches exactly
		// that state.
		if (this.value == null) {
			return Condition2.get(null)
					.ne(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_ARCHIVE);
		} else {
			return Condition2.get(null)
					.eq(IConditionValueObject.getFullAttribute(alias, attribute), this.value);
		}

	}

	public static Condition2 getNeArchiveCodition2(String alias, String attribute) {
		return Condition2.get(null)
				.ne(IConditionValueObject.getFullAttribute(alias, attribute), FLAG_ARCHIVE);
	}
}
