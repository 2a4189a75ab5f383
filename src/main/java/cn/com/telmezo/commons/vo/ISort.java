package cn.com.telmezo.commons.vo;

/**
 * 排序
 */
public interface ISort {

  /**
   * 执行置顶
   */
  void doTop();

  /**
   * 执行提前
   */
  void doUp();

  /**
   * 执行置底
   */
  void doBottom();

  /**
   * 执行下移
   */
  void doDown();

}
