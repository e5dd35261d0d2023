/*
 * Holds the JSON field names and action names shared by the web bridge classes, which use the key
 * constants to build the common result map sent back to the page.
 */
package com.brilalix.com.constants;

/**
 * 公共常量
 */
public class JsonKeys {

    /**
     * Also used as the log tag when a bridge call fails.
     */
    public static final String APPS_MODULE = "apps";


    /** 公共 json返回码。 */
    public static final String STATE_KEY = "state";
    /** 错误消息。 */
    public static final String ERROR_MESSAGE_KEY = "errorMessage";
    /** 令牌。 */
    public static final String TOKEN_KEY = "token";
    /** 当前 App 语言。 */
    public static final String LANGUAGE_KEY = "language";
    /** action 名称。 */
    public static final String ACTION_NAME_KEY = "actionName";
    /** 原生返回的数据。 */
    public static final String DATA_KEY = "data";

    /** 刷新会话超时 */
    public static final String REFRESH_SESSION_ACTION = "refreshSessionTimeOut()";
    /** 退出登录 */
    public static final String INVOKE_LOGOUT_ACTION = "invokeLogout()";

}
