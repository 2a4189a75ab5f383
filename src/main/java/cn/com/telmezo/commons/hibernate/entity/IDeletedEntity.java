/*
 * Marked deprecated: entities with an Integer logical-delete flag and a doDelete operation.
 */
package cn.com.telmezo.commons.hibernate.entity;

@Deprecated
public interface IDeletedEntity {

    /**
     * 逻辑删除标识
     */
    Integer getDeleted();

    void setDeleted(Integer deleted);

    void doDelete();

}
