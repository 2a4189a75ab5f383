/*
 * Contract for objects that report and set a built-in flag.
 */
package cn.com.telmezo.commons.vo;

public interface IBuiltIn {

  /**
   * 是否内置
   */
  boolean isBuiltIn();

  /**
   * 执行为内置
   */
  void doBuiltIn();

}
