package cn.com.telmezo.commons.hibernate.entity;

/**
 * 多语言业务实体的接口
 */
public interface ILangEntity {

    /**
     * 获取语言
     *
     * @return String 语言代码
     */
    String getLang();

    /**
     * 设置语言代码
     *
     * @param lang 语言代码
     */
    void setLang(String lang);

}
