/*
 * Action strings for window events: call, synergy, login success, logout success and skipped
 * login. Matches against them are case-sensitive, since they are plain strings compared by value.
 */
package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WindowAction {

    /**
     * 协助
     */
    String CALL_ACTION = "call";

    /**
     * 协同
     */
    String SYNERGY_ACTION = "synergy";
    /**
     * 登录成功
     */
    String LOGIN_SUCCESS_ACTION = "LoginSuccess";

    /**
     * 注销
     */
    String LOGOUT_SUCCESS_ACTION = "LogoutSuccess";

    /**
     * 直接跳过登录
     */
    String SKIP_LOGIN = "LoginSkip";
}
