/*
 * Unchecked exception for a missing or expired user, using either a fixed default message or one
 * resolved through MessageUtil.
 */
package cn.com.telmezo.commons.exception;

public class UserException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private static final String CODE = "U";
  
  public UserException()
  {
    super("当前用户不存在或已失效，请联系管理员！");
  }
  
  public UserException(String message)
  {
    super(MessageUtil.getMessage(message, (Object[])null));
  }
  
  /**
   * getCode is static here, unlike in the other exception classes.
   */
  public static String getCode()
  {
    return CODE;
  }
}
