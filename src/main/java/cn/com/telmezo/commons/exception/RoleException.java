/*
 * Unchecked exception for a user with no valid role configured; fixed message, code "R".
 */
package cn.com.telmezo.commons.exception;

public class RoleException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private static final String CODE = "R";
  
  public RoleException()
  {
    super("当前用户未配置有效的角色，请联系管理员！");
  }
  
  public static String getCode()
  {
    return CODE;
  }
}
