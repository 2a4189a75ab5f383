/*
 * Applies the same exception-to-response mapping as ExceptionFilter, but as a DefaultSpringFilter
 * placed around a Spring handler method instead of the servlet chain. doFilter returns the
 * handler's ModelAndView on success; on any Throwable it writes a JSON body or a redirect through
 * handleException and throwInternalException, then returns null. Page paths come from the setters,
 * and a per-thread flag, cleared when doFilter finishes, can force the JSON answer. Exceptions
 * with no recognised type get a fixed busy message rather than their own text.
 */
package cn.com.telmezo.commons.web.filter;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.exception.HasNotPermissionException;
import cn.com.telmezo.commons.exception.LoginException;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.json.JSONResultModel;
import cn.com.telmezo.commons.web.client.ClientInfoHolder;
import cn.com.telmezo.commons.web.spring.servlet.filter.DefaultSpringFilter;
import cn.com.telmezo.commons.web.spring.servlet.filter.SpringFilterChain;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

public class ExceptionSpringFilter extends DefaultSpringFilter {
    
    /**
     * Cookie name holding the URI of a request that failed with LoginException; same value as in
     * ExceptionFilter.
     */
    public static final String PRE_LOGIN_URL = "preLoginUrl";
    
    private String pageLogin;
    
    private String pageErr;
    
    private String pageHasNotPermission;
    
    /**
     * False unless setRemeberPreLoginUrl is called with true.
     */
    private boolean remeberPreLoginUrl;
    
    /**
     * Separate from ExceptionFilter's flag, so forcing AJAX handling here does not affect that
     * class; cleared in doFilter's finally block.
     */
    private static final ThreadLocal<Boolean> forceAjaxExceptionThreadLocal = new ThreadLocal<Boolean>();
    
    /**
     * 强制指定如果出现异常处理方式为AJAX
     */
    public static void forceAjaxException() {
        // Code in the handler can call this before throwing so the failure is answered as JSON.
        forceAjaxExceptionThreadLocal.set(true);
    }
    
    public void setPageLogin(String pageLogin) {
        this.pageLogin = pageLogin;
    }
    
    public void setPageErr(String pageErr) {
        this.pageErr = pageErr;
    }
    
    public void setPageHasNotPermission(String pageHasNotPermission) {
        this.pageHasNotPermission = pageHasNotPermission;
    }
    
    public void setRemeberPreLoginUrl(boolean remeberPreLoginUrl) {
        this.remeberPreLoginUrl = remeberPreLoginUrl;
    }
    
    /**
     * Example: context /shop and pageLogin /login.htm give /shop/login.htm; for login.htm the
     * ClientInfoHolder top-level path goes between them.
     */
    private String getPageLoginUrl(HttpServletRequest request) {
        if (StringUtils.isNotEmpty(pageLogin)) {
            if (pageLogin.startsWith("/")) {
                return request.getContextPath() + pageLogin;
            } else {
                return request.getContextPath() + ClientInfoHolder.get().getTopLevelPath()
                    + pageLogin;
            }
        }
        // An empty or unset path raises SystemException, which leaves throwInternalException
        // because only IOException is caught there.
        throw new SystemException("未配置登陆页面，请与管理员联系。");
    }
    
    private String getPageErrUrl(HttpServletRequest request) {
        if (StringUtils.isNotEmpty(pageErr)) {
            if (pageErr.startsWith("/")) {
                return request.getContextPath() + pageErr;
            } else {
                return request.getContextPath() + ClientInfoHolder.get().getTopLevelPath()
                    + pageErr;
            }
        }
        throw new SystemException("未配置系统错误页面，请与管理员联系。");
    }
    
    private String getPageHasNotPermissionUrl(HttpServletRequest request) {
        if (StringUtils.isNotEmpty(pageHasNotPermission)) {
            if (pageHasNotPermission.startsWith("/")) {
                return request.getContextPath() + pageHasNotPermission;
            } else {
                return request.getContextPath() + ClientInfoHolder.get().getTopLevelPath()
                    + pageHasNotPermission;
            }
        }
        throw new SystemException("未配置无权限页面，请与管理员联系。");
    }
    
    private void handleException(HttpServletRequest request, HttpServletResponse response,
            Throwable e, boolean isAjax) {
        // Example: an exception whose cause is a PromptException is answered as that
        // PromptException; a chain with none of the four types ends as a SystemException built
        // from the innermost exception's message.
        if (e instanceof LoginException || e instanceof BusinessException
                || e instanceof SystemException || e instanceof PromptException) {
            throwInternalException(request, response, e, isAjax);
        } else {
            if (e.getCause() != null) {
                handleException(request, response, e.getCause(), isAjax);
            } else {
                // The wrapper is a SystemException, so the recursive call stops at the first
                // branch.
                handleException(
                    request,
                    response,
                    new SystemException("提交请求时出现异常，请联系管理员。code（" + e.getMessage()
                        + "）", e), isAjax);
            }
        }
    }
    
    private void throwInternalException(HttpServletRequest request, HttpServletResponse response,
            Throwable ex, boolean isAjax) {
        try {
            // Overriding throwException to return true hands the whole response to the subclass.
            if (throwException(request, response, ex, isAjax))
                return;
            if (ex instanceof LoginException) {// 登陆异常，跳转登陆页面
                // 是否保存请求地址以备登陆后使用
                if (remeberPreLoginUrl) {
                    // Set for AJAX and page requests alike, under path /, holding the URI without
                    // its query string.
                    Cookie cookie = new Cookie(PRE_LOGIN_URL, request.getRequestURI());
                    cookie.setPath("/");
                    response.addCookie(cookie);
                }
                if (isAjax) {
                    // LoginException's code is read through a static getter; the other types use
                    // instance codes.
                    ajaxError(request, response, ex, LoginException.getCode());
                } else {
                    setErrorToSession(request, ex.getMessage());
                    response.sendRedirect(getPageLoginUrl(request));
                }
            } else if (ex instanceof SystemException) {// 系统异常
                if (isAjax) {
                    ajaxError(request, response, ex, ((SystemException) ex).getCode());
                } else {
                    setErrorToSession(request, ex.getMessage());
                    response.sendRedirect(getPageErrUrl(request));
                }
            } else if (ex instanceof HasNotPermissionException) { // 权限异常
                if (isAjax) {
                    ajaxError(request, response, ex, ((HasNotPermissionException) ex).getCode());
                } else {
                    setErrorToSession(request, ex.getMessage());
                    response.sendRedirect(getPageHasNotPermissionUrl(request));
                }
            } else if (ex instanceof PromptException) {// 提示异常
                if (isAjax) {
                    ajaxError(request, response, ex, ((PromptException) ex).getCode());
                } else {
                    if (StringUtils.isNotEmpty(ex.getMessage())) {
                    }
                    if (((PromptException) ex).getData() != null) {
                    }
                }
            } else if(ex instanceof BusinessException){ //业务异常
            	if(isAjax){
            		ajaxError(request, response, ex, ((BusinessException) ex).getCode());
            	}else{
            		setErrorToSession(request, ex.getMessage());
            		// 无referer时（如直接输入地址）跳转到系统错误页面
            		String referer = request.getHeader("referer");
                    // Returns to the referring page with the message in the session; an empty
                    // referer falls back to the error page.
                    response.sendRedirect(StringUtils.isEmpty(referer) ? getPageErrUrl(request) : referer);
            	}
            }else {
                if (isAjax) {
                    ajaxError(request, response,
                        new SystemException("系统繁忙，请稍后重试", ex), ((SystemException) ex).getCode());
                } else {
                    // Stores a fixed message directly, without setErrorToSession, so the exception
                    // text is not shown on the page.
                    request.getSession().setAttribute("globalErrorStr",
                        "系统繁忙，请稍后重试");
                    response.sendRedirect(getPageErrUrl(request));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    protected void setErrorToSession(HttpServletRequest request, String errorStr) {
        HttpSession session = request.getSession();
        // Backslash-escapes single quotes: don't becomes don\'t in globalErrorStr.
        session.setAttribute("globalErrorStr",
            errorStr.replaceAll("'", "\\\\'"));
    }
    
    protected boolean throwException(HttpServletRequest request, HttpServletResponse response,
            Throwable ex, boolean isAjax) {
        // False by default, so the built-in mapping runs unless a subclass overrides this.
        return false;
    }
    
    protected boolean isAjax(HttpServletRequest request) {
        
        // Forced flag first, then the X-Requested-With header, which must equal XMLHttpRequest
        // exactly.
        if (forceAjaxExceptionThreadLocal.get() != null && forceAjaxExceptionThreadLocal.get()) {
            return true;
        }
        if (request.getHeader("X-Requested-With") == null) {
            return false;
        }
        return request.getHeader("X-Requested-With").equals("XMLHttpRequest");
    }
    
    protected void ajaxError(HttpServletRequest request, HttpServletResponse response, Throwable e,
            String errcode) throws IOException {
        // Code and message come from the arguments; ret and data depend on whether the exception
        // is a PromptException, and ver is fixed at 0.
        JSONResultModel<Object> jsonResultModel = new JSONResultModel<Object>();
        jsonResultModel.setErrcode(errcode);
        jsonResultModel.setMsg(e.getMessage());
        //提示异常返回ret为true并附带数据，其他异常返回ret为false
        if (e instanceof PromptException) {
            jsonResultModel.setRet(true);
            // data never ends up null; an empty list is sent instead.
            if (((PromptException) e).getData() == null) {
                jsonResultModel.setData(new ArrayList<Object>(0));
            } else {
                jsonResultModel.setData(((PromptException) e).getData());
            }
        } else {
            jsonResultModel.setRet(false);
            jsonResultModel.setData(new ArrayList<Object>(0));
        }
        jsonResultModel.setVer(0);
        response.setHeader("Content-type", "application/json;charset=UTF-8");
        // A new ObjectMapper is made per call, and the JSON is printed to the response writer
        // without closing it.
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(jsonResultModel);
        response.getWriter().print(json);
    }

	@Override
	public ModelAndView doFilter(HttpServletRequest request,
			HttpServletResponse response, HandlerMethod handlerMethod,
			SpringFilterChain chain) throws Exception {
		try {
			// Only the rest of the chain and the handler are guarded; after a failure this method
			// returns null instead of a view, the response having been produced by
			// handleException.
			return chain.doFilter(request, response, handlerMethod);
		} catch (Throwable e) {
			e.printStackTrace();
			// URIs containing /ajax/ force JSON handling before isAjax is evaluated.
			if (request.getRequestURI().contains("/ajax/")) {
				forceAjaxException();
			}
			handleException(request, response, e, isAjax(request));
		}finally {
            // Clears the flag on every exit so the thread starts its next request without it.
            forceAjaxExceptionThreadLocal.remove();
        }
		return  null;
	}
}
