package cn.com.telmezo.commons.sensitive;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.i18n.I18NUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 敏感词汇过滤器。
 */
public class KeyWordFilter {
    /**
     * 是否已初始化
     */
    private boolean inited;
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
        // inited is set before loading so that a failed load can reset it and the next doFilter
        // retries. A null or empty list leaves pattern null with inited true, so the list is never
        // read again.
        inited = true;
        try {
            List<String> ls = getKeyWords.getKeyWords();
            if (ls != null && ls.size() > 0) {
                StringBuilder patternBuf = new StringBuilder(15000);
                patternBuf.append("(");
                for (String keyword : ls) {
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
        } catch(Throwable t) {
            inited = false;
        }
    }

    /**
     * 执行敏感词汇过滤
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
        // matches() needs the whole input to be a single keyword. A keyword inside longer text
        // does not count as a match.
        if (m.matches()) {
            if (matchException) {
                throw new BusinessException(matchExceptionMsgKey);
            } else {
                if (StringUtils.isEmpty(replaceTextKey)) {
                    str = m.replaceAll("");
                } else {
                    str = m.replaceAll(I18NUtil.getMessage(replaceTextKey));
                }
                return true;
            }
        } else {
            return false;
        }
    }
}
