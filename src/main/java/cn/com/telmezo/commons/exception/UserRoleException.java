/*
 * Unchecked exception when the target user's role differs from the current user's; fixed message,
 * code "UR".
 */
package cn.com.telmezo.commons.exception;

public class UserRoleException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private static final String CODE = "UR";
  
  public UserRoleException()
  {
    super("操作的用户角色与当前用户角色不一致");
  }
  
  public static String getCode()
  {
    return CODE;
  }
}
