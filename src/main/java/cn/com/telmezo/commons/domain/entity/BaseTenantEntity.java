/*
 * Mapped JPA superclass that adds an embedded Tenant to BaseEntity and remaps the inherited id to
 * the column "id_", which is non-null, 27 characters long and not updatable. setTenant stores a
 * new Tenant built from the argument rather than the argument itself, and init only defers to the
 * parent.
 */
package cn.com.telmezo.commons.domain.entity;

import cn.com.telmezo.commons.vo.ITenant;
import cn.com.telmezo.commons.vo.Tenant;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

/**
 * realm基础实体类
 *
 */
@SuppressWarnings("rawtypes")
@MappedSuperclass
@AttributeOverrides(value = { @AttributeOverride(name = "id", column = @Column(name = "id_", nullable = false, length = 27, updatable = false)) })
public class BaseTenantEntity extends BaseEntity implements ITenant {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Tenant tenant;

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = new Tenant(tenant);
    }

    @Override
    public void init() {
        super.init();
    }

}
