/*
 * Startup servlet that, on init, finds every Spring dispatcher servlet context published in the
 * servlet context and registers each as a child of the shared SpringServiceFactory, then calls
 * initInternal. init is final, so subclasses put their own startup work in initInternal and can
 * rely on the contexts already being registered.
 */
package cn.com.telmezo.commons.web.servlet;

import cn.com.telmezo.commons.spring.SpringServiceFactory;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.springframework.context.ApplicationContext;

/**
 * 系统初始化工作<br/>
 * web.xml配置一个servlet，并启用这个servlet
 * 
 */
public class DefaultInitSystemServlet extends HttpServlet {

    /** 序列化 */
    private static final long serialVersionUID = 1L;

    /**
     * Attribute-name prefix under which Spring's FrameworkServlet publishes its context; only
     * servlets already initialized have published one, so this servlet has to start after them.
     */
    private static final String SPRING_SERVLET_APPLICATION_CONTEXT_NAME_PREV = "org.springframework.web.servlet.FrameworkServlet.CONTEXT";

    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);

        // 把所有上下文都加入进来
        Enumeration<String> attributeNames = config.getServletContext().getAttributeNames();
        if (attributeNames != null) {
            while (attributeNames.hasMoreElements()) {
                String attributeName = attributeNames.nextElement();
                if (attributeName != null
                        && attributeName.startsWith(SPRING_SERVLET_APPLICATION_CONTEXT_NAME_PREV)) {
                    SpringServiceFactory.get().addChildrenApplicationContext(
                            (ApplicationContext) config.getServletContext()
                                    .getAttribute(attributeName));
                }
            }
        }
        initInternal(config);
    }

    public void initInternal(ServletConfig config) {

    }

}
