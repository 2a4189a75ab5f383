package cn.com.telmezo.commons.domain.event.receive;

/**
 * <pre>
 * Description
 *  事件接收
 * </pre>
 */
public interface IEventReceiver {

    /**
     * 开始监听
     */
    void start();

    /**
     * 停止监听
     */
    void stop();
}
