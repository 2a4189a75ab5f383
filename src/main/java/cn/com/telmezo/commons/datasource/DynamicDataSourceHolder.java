/*
 * Keeps the current thread's dynamic data source key in a ThreadLocal; get returns null until a
 * key is set, and again after clear.
 */
package cn.com.telmezo.commons.datasource;

/**
 * 按线程保存动态数据源的key，DynamicDataSource据此选择数据源；没有设置时使用默认数据源
 */
public class DynamicDataSourceHolder {

    private static final ThreadLocal<String> DATA_SOURCE_HOLDER = new ThreadLocal<String>();

    public static void setDataSouce(String dataSource) {
        DATA_SOURCE_HOLDER.set(dataSource);
    }

    public static String getDataSouce() {
        return DATA_SOURCE_HOLDER.get();
    }

    /**
     * 用完后清除，以免线程池中的线程带到下一次调用
     */
    public static void clearDataSouce() {
        // remove discards the thread's entry itself rather than setting it to null.
        DATA_SOURCE_HOLDER.remove();
    }

}
