/*
 * JSP tag that turns one script include into several script tags. From the src, type, charset,
 * defer, event, for and language attributes it builds one script element. It then writes language
 * variants of that element for the default locale, for the client locale when that differs, and,
 * with extendTag set, module-specific variants of both. The base script comes last. Only a src
 * ending in ".js" produces any output.
 */
package cn.com.telmezo.commons.web.tag;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.i18n.I18nConfiguation;
import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class I18njsTagSupport extends TagSupport {
    /**
     * Attribute values are held as Object, so any expression result is accepted; they are read
     * only in doEndTag.
     */
    private Object src;
    private Object type;
    private Object charset;
    private Object defer;
    private Object event;
    private Object forValue;
    private Object language;
    private Object extendTag;

    @Override
    public int doStartTag() throws JspException {
        // The tag body is written first, so any body content appears before the generated script
        // tags.
        return super.EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            // A null attribute becomes the empty string, and the isNotEmpty checks below then
            // leave it out of the tag.
            String srcString  = src  == null?"" : String.valueOf(src); 
            String typeString  = type  == null?"" : String.valueOf(type);
            String charsetString  = charset  == null?"" : String.valueOf(charset);
            String deferString  = defer  == null?"" : String.valueOf(defer);
            String eventString  = event  == null?"" : String.valueOf(event);
            String forValueString  = forValue  == null?"" : String.valueOf(forValue);
            String languageString  = language  == null?"" : String.valueOf(language);
            String extendTagString  = extendTag  == null?"" : String.valueOf(extendTag); 
                    
            // A missing src or one not ending in ".js" writes nothing; the renaming below depends
            // on that suffix being present.
            if(!srcString.endsWith(".js")) {
                return super.EVAL_PAGE;
            }
            JspWriter jspWriter = pageContext.getOut();
            StringBuilder sb = new StringBuilder(128);
            sb.append("<script");
            if(StringUtils.isNotEmpty(srcString)) {
                sb.append(" src=\"").append(srcString).append("\"");
            }
            if(StringUtils.isNotEmpty(typeString)) {
                sb.append(" type=\"").append(typeString).append("\"");
            }
            if(StringUtils.isNotEmpty(charsetString)) {
                sb.append(" charset=\"").append(charsetString).append("\"");
            }
            if(StringUtils.isNotEmpty(deferString)) {
                sb.append(" defer=\"").append(deferString).append("\"");
            }
            if(StringUtils.isNotEmpty(eventString)) {
                sb.append(" event=\"").append(eventString).append("\"");
            }
            if(StringUtils.isNotEmpty(forValueString)) {
                sb.append(" for=\"").append(forValueString).append("\"");
            }
            if(StringUtils.isNotEmpty(languageString)) {
                sb.append(" language=\"").append(languageString).append("\"");
            }
            // realScript stays the base tag, and each variant below is a new string built by
            // replacing the ".js" that ends the src value, so a ".js" earlier in the path stays.
            sb.append("></script>");
            String realScript = sb.toString();
            
            // Worked example: src "/js/app.js", default zh_CN, client en_US and extendTag "user"
            // give app_lang_zh_CN.js, app_lang_en_US.js, app_lang_zh_CN_user.js,
            // app_lang_en_US_user.js and then app.js, each in an otherwise identical tag.
            Locale defalutLocale = I18nConfiguation.getDefaultLanguage();
            StringBuilder replaceString = new StringBuilder();
            replaceString.append("_lang_").append(defalutLocale.toString()).append(".js");
            // Browsers run non-deferred scripts in document order, so the default-language file
            // runs before any client-language file and before the base script.
            jspWriter.println(realScript.replace(".js\"", replaceString.append("\"").toString()));
            
            Locale locale = ClientInfoHolder.get().getLocale();
            // A null client locale, or one that isDefaultLanguage reports as the default, adds no
            // second file, so the default file is not written twice.
            if(locale != null && !I18nConfiguation.isDefaultLanguage(locale)) {
                replaceString = new StringBuilder();
                replaceString.append("_lang_").append(locale.toString()).append(".js");
                jspWriter.println(realScript.replace(".js\"", replaceString.append("\"").toString()));
            }
            //支持单个模块页面再配置一遍支持
            if(StringUtils.isNotEmpty(extendTagString)) {
                replaceString = new StringBuilder();
                replaceString.append("_lang_").append(defalutLocale.toString()).append("_")
                    .append(extendTagString).append(".js");
                jspWriter.println(realScript.replace(".js\"","_lang_"+defalutLocale.toString()+"_"+extendTagString+".js\""));
                
                if(locale != null && !I18nConfiguation.isDefaultLanguage(locale)) {
                    replaceString = new StringBuilder();
                    replaceString.append("_lang_").append(locale.toString()).append("_")
                        .append(extendTagString).append(".js");
                    jspWriter.println(realScript.replace(".js\"", replaceString.append("\"").toString()));
                }
            }
            // The base script is written after all its language files, so when executed in order
            // its code runs after them.
            jspWriter.println(realScript);
        } catch (IOException e) {
            // A write failure is only printed, possibly after some tags have already been written,
            // and the page still continues.
            e.printStackTrace();
        }

        return super.EVAL_PAGE;
    }

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getCharset() {
        return charset;
    }

    public void setCharset(Object charset) {
        this.charset = charset;
    }

    public Object getDefer() {
        return defer;
    }

    public void setDefer(Object defer) {
        this.defer = defer;
    }

    public Object getEvent() {
        return event;
    }

    public void setEvent(Object event) {
        this.event = event;
    }

    /**
     * getFor and setFor expose the field as the bean property "for", which a tag attribute named
     * for maps to even though it is a Java keyword; setForValue writes the same field.
     */
    public Object getFor() {
        return forValue;
    }

    public void setFor(Object forValue) {
        this.forValue = forValue;
    }

    public Object getLanguage() {
        return language;
    }

    public void setLanguage(Object language) {
        this.language = language;
    }
    
    public void setForValue(Object forValue) {
        this.forValue = forValue;
    }

    public void setExtendTag(Object extendTag) {
        this.extendTag = extendTag;
    }
}
