/*
 * JSP tag that writes the localized message for its key after including its body; it takes its tag
 * plumbing from the JSTL out tag but replaces both lifecycle methods.
 */
package cn.com.telmezo.commons.web.tag;

import cn.com.telmezo.commons.i18n.I18NUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.taglibs.standard.tag.rt.core.OutTag;

public class I18nMsgTagSupport extends OutTag {

    private static final long serialVersionUID = 6403026915726731728L;

    private Object key; // 返回对应key值的国际化消息

    @Override
    public int doStartTag() throws JspException {

        return super.EVAL_BODY_INCLUDE; // 输出标签体
    }

    @Override
    public int doEndTag() throws JspException {

        JspWriter jspWriter = pageContext.getOut();
        try {
            // A null key is looked up as the string "null", since String.valueOf turns null into
            // that.
            jspWriter.print(I18NUtil.getMessage(String.valueOf(key), (Object[]) null)); // 打印key对应的国际化消息
        } catch (IOException e) {
            // A write failure is only printed; EVAL_PAGE is still returned, so the page goes on
            // rendering.
            e.printStackTrace();
        }

        return super.EVAL_PAGE; // 继续处理页面其余部分
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

}
