package cn.com.telmezo.commons.domain.event.outgoing;

/**
 * Possible outcomes of one outgoing attempt, from not sent to failed.
 */
public enum OutgoingResult {

    NOT_SEND, // 未发送
    SUCCESS_SEND, // 发送成功
    SUCCESS_NO_HANDLER, // 发送成功，无指定处理器
    SEND_ERROR, // 发送失败
}
