/*
 * Four int case values, 0 to 3, with source-only retention, so only the constants reach compiled
 * code.
 */
package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @see com.belnoro.chat.view.adapter.base.AbsViewRender
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ZrgType {
    int CASE_0 = 0x00;
    int CASE_1 = 0x01;
    int CASE_2 = 0x02;
    int CASE_3 = 0x03;
}
