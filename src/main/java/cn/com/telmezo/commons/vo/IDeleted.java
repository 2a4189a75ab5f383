package cn.com.telmezo.commons.vo;

/**
 * 单表删除
 */
public interface IDeleted {

  /**
   * 是否已删除
   */
  boolean isDeleted();

  /**
   * 执行删除
   */
  void doDelete();

}
