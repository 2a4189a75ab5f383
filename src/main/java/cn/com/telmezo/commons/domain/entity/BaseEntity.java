/*
 * Mapped JPA superclass that gives each entity a String primary key in column id, plus an init
 * hook that does nothing here.
 */
package cn.com.telmezo.commons.domain.entity;

import cn.com.telmezo.commons.iam.IamEntity;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 基础实体类,T为实体自身的类型
 *
 */
@MappedSuperclass
public class BaseEntity<T> implements IamEntity {

    private static final long serialVersionUID = 1L;

    /**
     * No generation strategy is declared, so the id must be assigned before the entity is saved.
     */
    @Id
    @Column(name = "id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 新建实体时的初始化,子类覆盖以设置默认值
     */
    public void init() {

    }

}
