package com.belnoro.sdk.video;

import com.belnoro.sdk.ChatConstant;
import com.lc.commonlib.AppUtil;

/**
 * Static checks of ChatConstant.SESSION_STATUS against the fixed states "established", "normal"
 * and "queued", each compared through AppUtil.isEqual; each method answers for one state only.
 */
public class SdkUtils {
    /**
     * 判断聊天是否处于建立中
     */
    public static boolean isEstablish() {
        return AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established");
    }

    /**
     * 判断聊天是否可用发消息状态
     */
    public static boolean isNormal() {
        return AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal");
    }

    /**
     * 判断聊天是否处于排队状态
     */
    public static boolean isQueue() {
        return AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued");
    }

}
