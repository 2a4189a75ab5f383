/*
 * Turns exceptions thrown by Spring MVC controllers into JSON JSONResultModel replies with ret set
 * to false. Spring picks the handler whose declared type is closest to the thrown exception, so
 * the Exception handler is only the fallback. The generic, data-integrity and SQL handlers add the
 * thread's request UUID as a "mark" and log through log4j, so a reply can be matched to its log
 * entry. The typed business exceptions copy an error code and message. Optimistic-lock failures
 * get a fixed retry prompt, and NoConversionException yields a bare 500.
 */
package cn.com.telmezo.commons.web.controller;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.LoginException;
import cn.com.telmezo.commons.exception.NoConversionException;
import cn.com.telmezo.commons.exception.NormalException;
import cn.com.telmezo.commons.exception.PermissionDeniedException;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.RoleException;
import cn.com.telmezo.commons.exception.UserException;
import cn.com.telmezo.commons.exception.UserRoleException;
import cn.com.telmezo.commons.hibernate.TableColumnCommentHolder;
import cn.com.telmezo.commons.json.JSONResultModel;
import cn.com.telmezo.commons.web.client.RequestUUIDHolder;

import java.sql.SQLException;

import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class CommonExceptionHandleController {
    
    private static final Logger LOGGER = Logger.getLogger(CommonExceptionHandleController.class);

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public JSONResultModel commonExceptionHandle(Exception e) {
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        // A null message falls back to the class name, so a message-less NullPointerException
        // replies "java.lang.NullPointerException  mark: <uuid>". If no UUID was set on the
        // thread, string concatenation shows "null".
        String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        String randomId = RequestUUIDHolder.getUUIDThreadLocal();
        json.setMsg(msg + "  mark: " + randomId);
        LOGGER.error(msg + "  mark: " + randomId, e);
        return json;
    }
    
    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseBody
    public JSONResultModel dataIntegrityViolationExceptionExceptionHandle(DataIntegrityViolationException e) {
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        String randomId = RequestUUIDHolder.getUUIDThreadLocal();
        // Reads the message of the innermost cause, the driver's SQLException under both Hibernate
        // and JDBC; the raw message set next stays as the reply if the parsing below fails.
        String errorMessage = e.getMostSpecificCause().getMessage();
        json.setMsg(errorMessage + "  mark: " + randomId);
        LOGGER.error(errorMessage + "  mark: " + randomId, e);
        if(StringUtils.isNotEmpty(errorMessage)) {
            // Only these two message shapes are rewritten. Any other message keeps the raw text
            // already set above.
            if(errorMessage.contains("cannot be null")) { //不能为null
                // If the message does not have the expected shape, the parse throws: too few words
                // gives an index error, and a one-character word fails the substring. The catch
                // then leaves the raw message in place.
                try {
                    //从错误信息中解析出不能为空字段的英文字段名，换成中文字段名拼进提示
                    //Column 'branch_id' cannot be null
                    System.out.println(e.getMostSpecificCause().getClass().getName());
                    String columnName = null;
                    if(StringUtils.isNotEmpty(errorMessage)) {  
                        // "Column 'branch_id' cannot be null" splits to words[1] = "'branch_id'",
                        // and the substring strips the first and last characters to give
                        // branch_id.
                        String[] words = errorMessage.split("\\s+");
                        columnName = words[1];
                        columnName = columnName.substring(1, columnName.length() - 1);
                    }
                    if(columnName != null) {
                        // Replaces the database column name with its display name when
                        // TableColumnCommentHolder knows one. Otherwise the raw column name is
                        // used.
                        String chineseColumnName = TableColumnCommentHolder.get().getChineseColumnName(columnName);
                        if(chineseColumnName != null) {
                            json.setMsg("字段  " + chineseColumnName + "  不能为空" + "  mark: " + randomId);
                        }else {
                            json.setMsg("字段  " + columnName + "  不能为空" + "  mark: " + randomId);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }else if(errorMessage.contains("Data truncation: Data too long for column")) { //内容太长
                try {
                    //从错误信息中解析出内容太长字段的英文字段名，换成中文字段名拼进提示
                    //Data truncation: Data too long for column 'phone_number' at row 1
                    System.out.println(e.getMostSpecificCause().getClass().getName());
                    String columnName = null;
                    if(StringUtils.isNotEmpty(errorMessage)) {
                        String[] words = errorMessage.split("\\s+");
                        // "Data truncation: Data too long for column 'phone_number' at row 1"
                        // splits so that words[7] is "'phone_number'", which the substring turns
                        // into phone_number.
                        columnName = words[7];
                        columnName = columnName.substring(1, columnName.length() - 1);
                    }
                    if(columnName != null) {
                        String chineseColumnName = TableColumnCommentHolder.get().getChineseColumnName(columnName);
                        if(chineseColumnName != null) {
                            json.setMsg("字段  " + chineseColumnName + "  太长" + "  mark: " + randomId);
                        }else {
                            json.setMsg("字段  " + columnName + "  太长" + "  mark: " + randomId);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return json;
    }
    
    @ExceptionHandler(java.sql.SQLException.class)
    @ResponseBody
    public JSONResultModel dataIntegrityViolationExceptionExceptionHandle(java.sql.SQLException e) {
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        String randomId = RequestUUIDHolder.getUUIDThreadLocal();
        // Reads the innermost cause's message, or the exception's own when it has no cause, the
        // same way as the DataIntegrityViolationException handler.
        json.setMsg(NestedExceptionUtils.getMostSpecificCause(e).getMessage() + "  mark: " + randomId);
        LOGGER.error(NestedExceptionUtils.getMostSpecificCause(e).getMessage() + "  mark: " + randomId, e);
        return json;
    }

    @ExceptionHandler(LoginException.class)
    @ResponseBody
    public JSONResultModel loginExceptionHandle(LoginException e) {
        JSONResultModel json = new JSONResultModel();
        // The code comes from a static getCode on the exception class, so every LoginException
        // carries the same errcode. These typed handlers print the stack trace to standard error
        // instead of the log4j logger, and add no mark.
        json.setErrcode(LoginException.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }

    @ExceptionHandler(UserException.class)
    @ResponseBody
    public JSONResultModel userExceptionHandle(UserException e) {
        JSONResultModel json = new JSONResultModel();
        json.setErrcode(UserException.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }
    
    @ExceptionHandler(RoleException.class)
    @ResponseBody
    public JSONResultModel roleExceptionHandle(RoleException e) {
        JSONResultModel json = new JSONResultModel();
        json.setErrcode(RoleException.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }
    
    @ExceptionHandler(UserRoleException.class)
    @ResponseBody
    public JSONResultModel userRoleExceptionHandle(UserRoleException e) {
        JSONResultModel json = new JSONResultModel();
        json.setErrcode(UserRoleException.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }

    @ExceptionHandler(PromptException.class)
    @ResponseBody
    public JSONResultModel promptExceptionHandle(PromptException e) {
        JSONResultModel json = new JSONResultModel();
        // Unlike the other typed handlers, the code is read from the instance, so each
        // PromptException can carry its own errcode.
        json.setErrcode(e.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }
    
    /**
     * <p>
     * 功能：权限不允许时的异常
     * </p>
     * @param e
     * @return
     */
    @ExceptionHandler(PermissionDeniedException.class)
    @ResponseBody
    public JSONResultModel permissionDeniedExceptionExceptionHandle(PermissionDeniedException e) {
        JSONResultModel json = new JSONResultModel();
        json.setErrcode(PermissionDeniedException.getCode());
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }
    
    /**
     * <p>
     * 功能：乐观锁异常——Hibernate异常
     * </p>
     * @param e
     * @return
     */
    @ExceptionHandler(HibernateOptimisticLockingFailureException.class)
    @ResponseBody
    public JSONResultModel hibernateOptimisticLockingFailureExceptionHandle(HibernateOptimisticLockingFailureException e) {
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        // The exception's own message is not returned, and no errcode or mark is set, so the
        // client sees only the retry prompt.
        json.setMsg("请重试一遍");
        e.printStackTrace();
        return json;
    }
    
    /**
     * <p>
     * 功能：乐观锁异常——JPA
     * </p>
     * @param e
     * @return
     */
    @ExceptionHandler(OptimisticLockException.class)
    @ResponseBody
    public JSONResultModel optimisticLockException(OptimisticLockException e) {
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        // Gives the same reply as the Hibernate optimistic-lock handler, because the JPA and
        // Spring wrappers are separate types and need separate handlers.
        json.setMsg("请重试一遍");
        e.printStackTrace();
        return json;
    }
    
    @ExceptionHandler(NormalException.class)
    @ResponseBody
    public JSONResultModel normalException(NormalException e) {
        // No errcode is set, so the client gets only the exception's message.
        JSONResultModel json = new JSONResultModel();
        json.setRet(false);
        json.setMsg(e.getMessage());
        e.printStackTrace();
        return json;
    }
    
    /**
     * <p>
     * 功能：NoConversionException时返回500状态
     * </p>
     * @param e
     */
    @ExceptionHandler(NoConversionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public void noConversionExceptionHandle(Exception e) {
        // The method returns nothing, so the reply carries only the 500 status and no JSON body.
        e.printStackTrace();
    }

}
