/*
 * Holds the SpringFilter lists per top-level path in a static map and exposes the container-built
 * instance through get(). get() returns null until init runs after construction, and only the
 * first instance to run init is kept.
 */
package cn.com.telmezo.commons.web.spring.servlet.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

public class FilterInitializer {
    private static FilterInitializer initializer;

    /** 所有过滤器 */  
    private static final Map<String, List<SpringFilter>> filterMap = new ConcurrentHashMap<String, List<SpringFilter>>(3, 1, 1000);
    
    public static FilterInitializer get(){
        return initializer;
    }
    
    @PostConstruct
    public void init() {
        if(initializer == null) {
            initializer = this;
        }
    }
    
    public List<SpringFilter> getFilters(String topLevelPath) {
        List<SpringFilter> filters = filterMap.get(topLevelPath);
        // An unknown path gets a new empty list that is not stored, so adding to it changes
        // nothing for later calls.
        if(filters == null) {
            filters = new ArrayList<SpringFilter>();
        }
        return filters;
    }

    /** 配置过滤器 */
    public void setFilterMap(Map<String, List<SpringFilter>> filterMap) {
        // Entries are merged into the static map, replacing any list already held for the same
        // path.
        if (filterMap.size() > 0) {
            FilterInitializer.filterMap.putAll(filterMap);
        }
    }
}
