package cn.com.telmezo.commons.sensitive;

import java.util.List;

/**
 * 敏感词汇
 */
public interface IGetKeyWords {
    /**
     * 获取所有敏感词汇
     * @return
     */
    List<String> getKeyWords();
}
