/*
 * Embeddable approval state made of a status code (1 normal, 2 approving) in the non-null
 * approve_status column and an optional affair id of up to 20 characters. doApprove and doNormal
 * change both fields together: an approving state carries the given affair id, and a normal state
 * set by doNormal carries none. Labels come from a static code-to-name map, and condition builders
 * match on the nested status and affairId paths.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 操作审核flag
 *
 */
@Embeddable
public class ProcessApprove implements IConditionValueObject {
	private static final long serialVersionUID = 0L;

	public ProcessApprove() {
	}

	/**
	 * Copies both fields; a null argument throws NullPointerException.
	 */
	public ProcessApprove(ProcessApprove processApprove) {
		this.status = processApprove.status;
		this.affairId = processApprove.affairId;
	}

	/**
	 * 正常
	 */
	private static final Integer NORMAL = 1;
	/**
	 * 审核中
	 */
	private static final Integer APPROVING = 2;
	/**
	 * Filled once by the static block below and only read afterwards; an unset or unknown status
	 * looks up to null in getProcessApproveStatusName.
	 */
	private static Map<Integer, String> processApproveStatusMap = new HashMap<>();

	static {
		processApproveStatusMap.put(NORMAL, "正常");
		processApproveStatusMap.put(APPROVING, "审批中");
	}

	public String getProcessApproveStatusName() {
		return processApproveStatusMap.get(status);
	}

	/**
	 * 状态
	 */
	@Column(name = "approve_status", nullable = false)
	private Integer status;

	/**
	 * 事务id
	 */
	@Column(name = "affair_id", length = 20)
	private String affairId;

	public boolean isApproving() {
		// Calling equals on the constant lets a null status return false instead of throwing.
		return ProcessApprove.APPROVING.equals(status);
	}

	public boolean isNormal() {
		return ProcessApprove.NORMAL.equals(status);
	}

	public ProcessApprove doApprove(String affairId) {
		this.status = APPROVING;
		this.affairId = affairId;
		return this;
	}

	public ProcessApprove doNormal() {
		this.status = NORMAL;
		// Clears the affair id so a normal state does not keep the id from an earlier approval.
		this.affairId = null;
		return this;
	}

	public String getAffairId() {
		return affairId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof ProcessApprove == false) {
			return false;
		}

		ProcessApprove pk = (ProcessApprove) obj;
		if (this.status == null && pk.status != null) {
			return false;
		}
		if (this.status != null && this.status.equals(pk.status) == false) {
			return false;
		}
		if (this.affairId == null && pk.affairId != null) {
			return false;
		}
		if (this.affairId != null && this.affairId.equals(pk.affairId) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Each non-null field folds in as hash * 31 + its hash; status 2 with no affair id gives 17 *
	 * 31 + 2 = 529.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 17;
		if (this.status != null) {
			hash = hash * prime + this.status.hashCode();
		}
		if (this.affairId != null) {
			hash = hash * prime + this.affairId.hashCode();
		}
		return hash;
	}

	/**
	 * 获取condition2条件，如果column为null，则返回null
	 * 
	 * @param alias     所在表
	 * @param attribute 字段
	 * @return condition2条件
	 */
	public Condition2 getCurrentCodition2(String alias, String attribute) {
		if (status == null) {
			return null;
		}
		// Matches both nested fields, passing affairId to eq even when it is null.
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute, "status"), status)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute, "affairId"), affairId);
	}

	/**
	 * 构造正常审核条件 status:eq_integer
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getNormalCodition2(String alias, String attribute) {
		// 正常
		return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute, "status"), NORMAL);
	}

	/**
	 * 构造审批中审核条件 status:eq_integer
	 * 
	 * @param alias     字段所在表别名
	 * @param attribute 字段名称
	 * @return 条件
	 */
	public static Condition2 getApprovingCodition2(String alias, String attribute) {
		// 审批中
		return Condition2.get(null).eq(IConditionValueObject.getFullAttribute(alias, attribute, "status"), APPROVING);
	}
}
