package cn.com.telmezo.commons.hibernate.entity;

import java.util.Map;

/**
 * 多语言内容entity的接口
 */
public interface ILangContent {

    /**
     * 设置内容值
     *
     * @param values 内容值
     */
    void setContent(Map<String, String> values);

}
