package cn.com.telmezo.commons.hibernate.entity;

import java.util.Map;

/**
 * 持有多语言实体的业务实体接口
 */
public interface ILangMapEntity<T extends ILangEntity> {

    /**
     * 获取多语言实体的Map
     *
     * @return Map<String, T> 语言代码 -> 实体的Map
     */
    Map<String, T> getLangMap();

    /**
     * 获取多语言内容对照的数据
     *
     * @param lang 对应的多语言实体
     * @return Map 字段名 -> 多语言对应的值
     */
    Map<String, String> getLangVlaueMap(T lang);

}
