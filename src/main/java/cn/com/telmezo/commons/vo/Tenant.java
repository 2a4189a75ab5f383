/*
 * Carries a tenant identifier of up to 20 characters in column tenant_, embedded in entities and
 * turned into an equality condition that restricts queries to one tenant. The column is not
 * updatable, so JPA leaves it out of update statements and only the value present at insert is
 * stored; setTenant therefore only has effect on new entities.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;


import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 租户信息
 */
@Embeddable
public class Tenant implements IConditionValueObject {

	private static final long serialVersionUID = 0L;

	@Column(name = "tenant_", updatable = false, length = 20)
	private String value;

	public Tenant() {
		super();
	}

	public Tenant(Tenant tenant) {
		super();
		this.value = tenant.value;
	}

	public Tenant(String tenant) {
		super();
		this.value = tenant;
	}

	/**
	 * 获得租户
	 * @return
	 */
	public String getTenant() {
		return value;
	}

	/**
	 * 为新实体对象设置租户
	 * @param newTenant - 新租户
	 * @return
	 */
	public Tenant setTenant(String newTenant) {
		this.value = newTenant;
		return this;
	}

	@Override
	public Condition2 getCurrentCondition2(String alias,
			String attribute) {
		// No tenant means no filter, which is returned as null.
		if (value == null) {
			return null;
		}
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), value);
	}

	public static Condition2 getTenantCondition2(String alias, String attribute, Tenant tenant) {
		// Unlike the instance method, this uses the given tenant's value even when that value is
		// null; the argument itself must not be null.
		return Condition2.get(null)
				.eq(IConditionValueObject.getFullAttribute(alias, attribute), tenant.value);
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Tenant)) {
			return false;
		}

		Tenant pk = (Tenant) obj;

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
			// An unset tenant hashes to 17, and a set one to 17 * 31 plus the string's hash.
			hash = hash * prime + value.hashCode();
		}
		return hash;
	}
}
