package cn.com.telmezo.commons.vo;

/**
 * 审批
 */
public interface IProcessApprove {

  /**
   * 是否审批中
   */
  boolean isApproving();

  /**
   * 审批中
   */
  void doApprove(String affairId);

  /**
   * 审批流程正常结束
   */
  void doNormal();

  /**
   * 获取批流ID
   */
  String getAffairId();

}
