/*
 * Unchecked exception for a missing or expired login; the no-argument form uses a fixed message,
 * the other resolves its text through MessageUtil.
 */
package cn.com.telmezo.commons.exception;

public class LoginException
  extends RuntimeException
{
  private static final long serialVersionUID = -5479182110982536251L;
  private static final String CODE = "L";
  
  public LoginException()
  {
    super("您未登录或会话已过期");
  }
  
  public LoginException(String message)
  {
    super(MessageUtil.getMessage(message, (Object[])null));
  }
  
  public static String getCode()
  {
    return CODE;
  }
}
