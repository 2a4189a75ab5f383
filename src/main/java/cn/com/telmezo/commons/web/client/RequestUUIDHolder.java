/*
 * Keeps one request UUID per thread in a ThreadLocal. Set it when handling starts, read it where
 * it is needed, and call removeUUID afterwards so a reused thread keeps no old value.
 */
package cn.com.telmezo.commons.web.client;

public class RequestUUIDHolder {

    //按线程保存当前请求的UUID
    private static final ThreadLocal<String> REQUEST_UUID_THREAD_LOCAL = new ThreadLocal<String>();

    /**
     * <p>
     * 功能：获取当前线程的请求UUID
     * </p>
     * @return
     */
    public static String getUUIDThreadLocal() {
        // Returns null when nothing was set on the current thread.
        return REQUEST_UUID_THREAD_LOCAL.get();
    }
    
    public static void setUUIDThreadLocal(String uuid) {
        REQUEST_UUID_THREAD_LOCAL.set(uuid);
    }
    
    public static void removeUUID() {
        REQUEST_UUID_THREAD_LOCAL.remove();
    }
}
