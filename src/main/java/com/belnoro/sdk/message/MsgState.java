package com.belnoro.sdk.message;

/**
 * description 消息状态
 */
public class MsgState {
    // 发送中
    public static final int SEND_ING = 199;
    // 发送成功
    public static final int SEND_SUCCESS = 200;
    // 发送失败
    public static final int SEND_FAIL = 201;

    //接收中
    public static final int RECEIVER_ING = 199;
    //接收完毕
    public static final int RECEIVER_SUCCESS = 200;
    //接收失败
    public static final int RECEIVER_FAIL = 201;
    //不做接收，普遍用在文本类消息。
    public static final int RECEIVER_NORMAL = 198;
}
