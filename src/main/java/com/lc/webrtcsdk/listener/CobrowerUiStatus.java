/*
 * Two int codes for the Cobrower UI mode. The annotation is discarded after compilation.
 */
package com.lc.webrtcsdk.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CobrowerUiStatus {
    int NORMAL_UI = 0;        //普通UI

    int STOP_UI = 1;        //暂停UI


}
