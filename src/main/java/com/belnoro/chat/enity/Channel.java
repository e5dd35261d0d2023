/*
 * String constants for channel types. Source-only retention keeps the annotation out of class
 * files, while the constants stay usable.
 */
package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 渠道类型定义
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Channel {

    String CHANNEL_BRILALIX = "BRILALIX";
    String CHANNEL_IGTB = "GMB";

    String CHANNEL_BOCPAY = "BOCPAY";

    String CHANNEL_MORTGAGE = "MORTGAGE";

    String CHANNEL_SYSTEM = "SystemMaintain";
}
