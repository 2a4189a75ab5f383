package cn.com.telmezo.commons.sensitive;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.i18n.I18NUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 敏感词汇过滤器。
 */
public class KeyWordFilter {

    private static final Logger LOGGER = Logger.getLogger(KeyWordFilter.class);

    /**
     * 是否已初始化
     */
    private volatile boolean inited;
    /**
     * 获取敏感词汇。
     */
    private IGetKeyWords getKeyWords;
    /**
     * 是否匹配时抛出异常。
     */
    private boolean  matchException;
    /**
     * 匹配时异常消息。
     */
    private String matchExceptionMsgKey;
    /**
     * 替换后的文字key。为空则完全替换为空。
     */
    private String replaceTextKey = "";
    /**
     * 敏感词汇匹配规则。
     */
    private Pattern pattern;
    /**
     * 当前线程上一次匹配时替换后的文字。
     */
    private final ThreadLocal<String> filteredText = new ThreadLocal<String>();

    /**
     * 设置 获取敏感词汇。
     * @param getKeyWords
     */
    public void setGetKeyWords(IGetKeyWords getKeyWords) {
        this.getKeyWords = getKeyWords;
    }

    /**
     * 设置是否匹配时抛出异常。
     * @param matchException
     */
    public void setMatchException(boolean matchException) {
        this.matchException = matchException;
    }

    /**
     * 设置匹配时异常消息。
     * @param matchExceptionMsgKey
     */
    public void setMatchExceptionMsgKey(String matchExceptionMsgKey) {
        this.matchExceptionMsgKey = matchExceptionMsgKey;
    }

    /**
     * 获取当前线程上一次doFilter匹配时替换后的文字。
     * @return
     */
    public String getFilteredText() {
        return filteredText.get();
    }

    /**
     * 设置替换后的文字key。
     * @param replaceTextKey
     */
    public void setReplaceTextKey(String replaceTextKey) {
        this.replaceTextKey = replaceTextKey;
    }

    /**
     * 初始化敏感词汇过滤器。
     */
    private synchronized void initPattern() {
        // inited is set after loading, so another thread never sees it true before the pattern,
        // and a failed load leaves it false so that the next doFilter retries. A null or empty list
        // leaves pattern null with inited true, so the list is never read again.
        try {
            List<String> keyWords = getKeyWords.getKeyWords();
            if (keyWords != null && keyWords.size() > 0) {
                StringBuilder patternBuf = new StringBuilder(15000);
                patternBuf.append("(");
                for (String keyword : keyWords) {
                    // Each keyword goes in as raw regex, so any metacharacters in it act as regex
                    // syntax. For example, ["a","b"] gives "(a|b)".
                    patternBuf.append(keyword);
                    patternBuf.append("|");
                }
                // Drops the trailing "|" left by the loop.
                patternBuf.deleteCharAt(patternBuf.length() - 1);
                patternBuf.append(")");
                pattern = Pattern.compile(patternBuf.toString());
            }
            inited = true;
        } catch(Throwable t) {
            LOGGER.error("加载敏感词汇失败", t);
            inited = false;
        }
    }

    /**
     * 执行敏感词汇过滤，匹配时替换后的文字由getFilteredText()获取
     @param str
     @return
     */
    public boolean doFilter(String str) {
        if (inited == false) {
            initPattern();
        }
        // Without keywords there is no pattern, and no input counts as a match.
        if (pattern == null) {
            return false;
        }
        Matcher m = pattern.matcher(str);
        // find() also counts a keyword inside longer text as a match.
        if (m.find()) {
            if (matchException) {
                throw new BusinessException(matchExceptionMsgKey);
            } else {
                if (StringUtils.isEmpty(replaceTextKey)) {
                    filteredText.set(m.replaceAll(""));
                } else {
                    filteredText.set(m.replaceAll(I18NUtil.getMessage(replaceTextKey)));
                }
                return true;
            }
        } else {
            return false;
        }
    }
}
