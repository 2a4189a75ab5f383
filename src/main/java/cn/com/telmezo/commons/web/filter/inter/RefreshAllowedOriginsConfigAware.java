/*
 * Contract for supplying the full list of allowed origin domain entries as strings.
 */
package cn.com.telmezo.commons.web.filter.inter;

import java.util.List;

public interface RefreshAllowedOriginsConfigAware {
    /**
     * 获取所有允许的来源域名信息
     * @return
     */
    List<String> getAllowedOriginsConfig();
}
