/*
 * Int codes 0 to 3 for UI lifecycle state. Source retention keeps the annotation out of class
 * files, while the constants stay usable.
 */
package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UiStatus {
    /**
     * 正常
     */
   int UI_NORMAL = 0;

    /**
     * UI 停止
     */
    int UI_STOP = 1;

    /**
     * 暂停
     */
    int UI_PAUSE = 2;

    /**
     * UI 结束
     */
    int UI_END = 3;
}
