/*
 * Integer state codes for Cobrower. SOURCE retention drops the annotation after compiling, leaving
 * plain int constants.
 */
package com.lc.webrtcsdk.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CobrowerStatus {
    int NORMAL = 0;        //普通

    int RUNING = 1;       //运行中

    int PAUSE = 2;        //CoBrower操作暂停

    int STOP = 3;          //停止

    int SYSTEM_PAUSE = 4;  //系统暂停

    /**
     * Value 5 is separate from SYSTEM_PAUSE, though both carry the same note.
     */
    int CHAT_SYSTEM_PAUSE = 5;  //系统暂停
}
