package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Values are not in declaration order: NORMAL 1, CO_BROWER 2 and 3, CALL 4, HINT 5; keep each
 * unique.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface WindowType {
    /**
     * 字体大小为默认字体大小(悬浮窗口下面是分享，对话，禁霸的窗口)
     */
    int WINDOW_TYPE_NORMAL = 1;

    /**
     * 字体大小为默认字体大小 控制坐席 请求实时音视频 四个悬浮窗口
     */
    int WINDOW_TYPE_CALL = 4;


    /**
     * 字体小小为12  （协同悬浮窗口 分为菜单还原  聊天 屏幕共享的窗口）
     */
    int WINDOW_TYPE_CO_BROWER_IN_CHAT = 2;

    /**
     * 字体小小为2  （悬浮窗口外面 只有菜单的窗口）
     */
    int WINDOW_TYPE_CO_BROWER_OUT_CHAT = 3;


    /**
     * 提示窗口
     */
    int WINDOW_TYPE_HINT = 5;

}
