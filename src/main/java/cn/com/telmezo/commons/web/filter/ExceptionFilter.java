/*
 * Wraps the rest of the servlet chain and turns any Throwable it throws into either a JSON error
 * body or a redirect. doFilter catches the failure, fixes the AJAX mode, and hands off to
 * handleException, which unwraps causes until one of the recognised exception types appears, or
 * wraps the root in a SystemException. throwInternalException then picks the response per type,
 * using the page settings from init or the setters and storing the message in the session
 * attribute globalErrorStr before a redirect. A per-thread flag lets code deeper in the request
 * force JSON handling, and doFilter clears it when the request ends.
 */
package cn.com.telmezo.commons.web.filter;

import cn.com.telmezo.commons.core.util.JSONUtil;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.exception.HasNotPermissionException;
import cn.com.telmezo.commons.exception.LoginException;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.json.JSONResultModel;
import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 默认提供的异常处理Filter.<br/>
 * 先在web.xml或spring的xml配置中配置.<br/>
 * pageLogin: 登录页面<br/>
 * pageErr: 系统错误页面<br/>
 * pageHasNotPermission: 无权限页面<br/>
 * remeberPreLoginUrl: 是否保存登陆前的请求url<br/>
 * 
 * 1. 对于非Ajax请求, 如果Exception为普通异常,则跳转页面到pageErr配置的URL <br/>
 * 2. 对于非Ajax请求, 如果Exception为无权限异常, 则跳转页面到pageHasNotPermission<br/>
 * 3. 对于非Ajax请求, 如果Exception为登陆异常, 则跳转页面到pageLogin<br/>
 * 4. 对于Ajax请求,无论Exception为何种异常, 均以JSON格式返回错误码和错误信息<br/>
 * 
 */
public class ExceptionFilter implements Filter {
    
    /**
     * Cookie name under which the URI of a request that failed with LoginException is stored when
     * remeberPreLoginUrl is on.
     */
    public static final String PRE_LOGIN_URL = "preLoginUrl";
    
    /**
     * A leading slash makes this relative to the context path; otherwise the client's top-level
     * path from ClientInfoHolder is inserted between the two.
     */
    private String pageLogin;
    
    private String pageErr;
    
    private String pageHasNotPermission;
    
    /**
     * Defaults to false; only a non-empty init parameter or the setter changes it.
     */
    private boolean remeberPreLoginUrl;
    
    /**
     * Read first by isAjax, set by forceAjaxException and removed in doFilter's finally block, so
     * a pooled thread does not carry it into a later request.
     */
    private static final ThreadLocal<Boolean> forceAjaxExceptionThreadLocal = new ThreadLocal<Boolean>();
    
    /**
     * 强制指定如果出现异常处理方式为AJAX
     */
    public static void forceAjaxException() {
        // Code running inside the chain can call this before it throws, so the failure of this
        // request is answered as JSON even without the X-Requested-With header.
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
     * Example: context path /app and pageLogin /login.jsp give /app/login.jsp; for login.jsp the
     * ClientInfoHolder top-level path sits between /app and the page name.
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
        // An unset or empty page becomes a SystemException; thrown from a redirect branch of
        // throwInternalException, it is not caught by that method's IOException handler.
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
    
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            filterChain.doFilter(request, response);
        } catch (Throwable e) {
            e.printStackTrace();
            // A URI containing /ajax/ counts as AJAX regardless of headers, because the flag is
            // set before isAjax reads it.
            if (request.getRequestURI().contains("/ajax/")) {
                forceAjaxException();
            }
            // The mode is computed once and passed down, so every step of the cause unwrapping
            // keeps the same choice.
            handleException(request, response, e, isAjax(request));
        } finally {
            // Runs on success and failure alike; without it the forced-AJAX flag would stay on the
            // thread for the next request it serves.
            forceAjaxExceptionThreadLocal.remove();
        }
    }
    
    private void handleException(HttpServletRequest request, HttpServletResponse response,
            Throwable e, boolean isAjax) {
        // Recursion walks getCause until one of the four listed types appears. Example: a
        // ServletException wrapping a BusinessException is handled as that BusinessException; a
        // chain with none of these types ends as a new SystemException carrying the innermost
        // exception's message.
        if (e instanceof LoginException || e instanceof BusinessException
                || e instanceof SystemException || e instanceof PromptException) {
            throwInternalException(request, response, e, isAjax);
        } else {
            if (e.getCause() != null) {
                handleException(request, response, e.getCause(), isAjax);
            } else {
                // Wrapping in a SystemException makes the next call take the first branch, which
                // ends the recursion.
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
            // Subclass hook: returning true means the subclass has written the response itself and
            // the built-in handling below is skipped.
            if (throwException(request, response, ex, isAjax))
                return;
            if (ex instanceof LoginException) {// 登陆异常，跳转登陆页面
                // 是否保存请求地址以备登陆后使用
                if (remeberPreLoginUrl) {
                    // Set before the AJAX check, so JSON answers to a login failure carry the
                    // cookie too; path / sends it with every path on the host.
                    Cookie cookie = new Cookie(PRE_LOGIN_URL, request.getRequestURI());
                    cookie.setPath("/");
                    response.addCookie(cookie);
                }
                if (isAjax) {
                    // The login code comes from a static getter on LoginException, while the other
                    // types read it from the instance.
                    ajaxError(request, response, ex, LoginException.getCode());
                } else {
                    // The message goes into the session before the redirect so the target page can
                    // read it from globalErrorStr.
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
            } else if(ex instanceof BusinessException){
            	if(isAjax){
            		ajaxError(request, response, ex, ((BusinessException) ex).getCode());
            	}else{
            		setErrorToSession(request, ex.getMessage());
            		// 无referer时（如直接输入地址）跳转到系统错误页面
            		String referer = request.getHeader("referer");
                    // A business error sends the user back to the referring page with the message
                    // in the session; an empty referer falls back to the error page.
                    response.sendRedirect(StringUtils.isEmpty(referer) ? getPageErrUrl(request) : referer);
            	}
            }else {
                if (isAjax) {
                    ajaxError(request, response,
                        new SystemException("提交请求时出现异常，请联系管理员。code（" + ex.getMessage() + "）",
                                ex), ((SystemException) ex).getCode());
                } else {
                    // Written directly instead of through setErrorToSession, so single quotes in
                    // this message are not escaped.
                    request.getSession().setAttribute("globalErrorStr",
                        "提交请求时出现异常，请联系管理员。code（" + ex.getMessage() + "）");
                    response.sendRedirect(getPageErrUrl(request));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Example: the message it's invalid is stored as it\'s invalid, since each single quote gets a
     * backslash in front. Protected so subclasses can change where the message goes.
     */
    protected void setErrorToSession(HttpServletRequest request, String errorStr) {
        HttpSession session = request.getSession();
        session.setAttribute("globalErrorStr",
            errorStr.replaceAll("'", "\\\\'"));
    }
    
    protected boolean throwException(HttpServletRequest request, HttpServletResponse response,
            Throwable ex, boolean isAjax) {
        // Default of false lets every exception fall through to the built-in handling unless a
        // subclass overrides this.
        return false;
    }
    
    protected boolean isAjax(HttpServletRequest request) {
        
        // The forced flag wins; otherwise only the exact header value XMLHttpRequest counts, and a
        // missing header means a normal page request.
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
        // Builds the body from the given code and the exception message, then serialises it with
        // Jackson straight to the response writer.
        JSONResultModel<Object> jsonResultModel = new JSONResultModel<Object>();
        jsonResultModel.setErrcode(errcode);
        jsonResultModel.setMsg(e.getMessage());
        //提示异常返回ret为true并附带数据，其他异常返回ret为false
        if (e instanceof PromptException) {
            jsonResultModel.setRet(true);
            // data is never left null; an empty list is sent when the exception carries none.
            if (((PromptException) e).getData() == null) {
                jsonResultModel.setData(new ArrayList<Object>(0));
            } else {
                jsonResultModel.setData(((PromptException) e).getData());
            }
        } else {
            jsonResultModel.setRet(false);
            jsonResultModel.setData(new ArrayList<Object>(0));
        }
        // The version field is 0 in every error body built here.
        jsonResultModel.setVer(0);
        response.setHeader("Content-type", "application/json;charset=UTF-8");
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(jsonResultModel);
        response.getWriter().print(json);
    }
    
    public void destroy() {
        
    }
    
    public void init(FilterConfig config) throws ServletException {
        // A missing parameter yields null here, overwriting any page set earlier through a setter;
        // only remeberPreLoginUrl keeps its earlier value when its parameter is absent or empty.
        pageLogin = config.getInitParameter("pageLogin");
        pageErr = config.getInitParameter("pageErr");
        pageHasNotPermission = config.getInitParameter("pageHasNotPermission");
        String remeberPreLoginUrlString = config.getInitParameter("remeberPreLoginUrl");
        if (StringUtils.isNotEmpty(remeberPreLoginUrlString)) {
            // Parsed with JSONUtil.toBoolean only when the parameter is non-empty.
            remeberPreLoginUrl = JSONUtil.toBoolean(remeberPreLoginUrlString);
        }
    }
}
