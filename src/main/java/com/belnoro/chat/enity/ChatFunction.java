/*
 * Function codes "1" to "9", declared out of numeric order. ConstConfig.permissions uses these
 * same strings as keys to look up the permissions each function needs. Source retention keeps the
 * annotation out of class files.
 */
package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChatFunction {
    /**
     * 视频
     */
    String VIDEO = "1";

    /**
     * 语音
     */
    String VOICE = "2";

    /**
     * 埋点
     */
    String LOG = "6";
    /**
     * 相册
     */
    String PHOTOS = "4";

    /**
     * 拍照
     */
    String TAKPIC = "5";

    /**
     * 录音
     */
    String RECCOICE = "7";
    /**
     * 协助
     */
    String COBROW = "3";
    /**
     * 文件
     */
    String FILE = "8";
    /**
     * 语音听写
     */
    String WRITE = "9";
}
