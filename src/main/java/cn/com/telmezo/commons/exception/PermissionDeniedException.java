/*
 * Checked exception for denied access, so callers must catch or declare it; the one-argument form
 * appends the function code to the fixed message.
 */
package cn.com.telmezo.commons.exception;

public class PermissionDeniedException
extends Exception
{
private static final long serialVersionUID = 1L;
private static final String CODE = "PDE";

public PermissionDeniedException()
{
  super("您没有权限");
}

public PermissionDeniedException(String funcCode)
{
  super("您没有权限,错误码:" + funcCode);
}

public static String getCode()
{
  return CODE;
}
}
