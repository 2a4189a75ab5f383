/*
 * Registers a CustomDateEditor for java.util.Date on every WebDataBinder it initializes, so values
 * bound to Date fields go through that editor.
 */
package cn.com.telmezo.commons.web.converter;

import cn.com.telmezo.commons.web.propertyeditors.CustomDateEditor;

import java.util.Date;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.request.WebRequest;

/**
 * 处理日期类型的转换
 * 
 *      <property name="webBindingInitializer"> <bean
 *      class="cn.com.telmezo
 *      .commons.web.converter.DateConverter" /> </property>
 */
public class DateConverter implements WebBindingInitializer {
    public void initBinder(WebDataBinder binder) {
        // Passes a null request, which the two-argument form never reads.
        initBinder(binder, null);
    }

    public void initBinder(WebDataBinder binder, WebRequest request) {
        binder.registerCustomEditor(Date.class, new CustomDateEditor(null, false));
    }
}
