package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 国际化
 *
 * @see java.util.Locale
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Language {
    /**
     * 中文简体
     */
    String SIMPLIFIED = "cn";

    /**
     * 中文繁体
     */
    String TRADITIONAL = "zh-hk";

    /**
     * 英文
     */
    String EGNLISH = "en";
}
