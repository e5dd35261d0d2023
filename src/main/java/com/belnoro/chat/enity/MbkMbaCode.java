package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * MBK返回码
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MbkMbaCode {




    //交易成功
    String TRADE_SUCCESS_CODE = "00000";

    //accessToken不匹配
    String ACCESSTOKEN_MATCH_ERROR_CODE = "00001";

    //参数为空校验失败
    String PARMAS_ERROR_CODE = "00002";

    //签名错误
    String SIGN_ERROR_CODE = "00003";

    //重复调用
    String REPET_LOGIN_CODE = "00004";

    //OCS连不上服务器
    String OCS_SERVER_CONNECT_ERROR_CODE = "00005";

    //sdk查询服务器信息返回为空
    String OSC_SERVER_RECEIVER_ERROR_CODE = "00006";

    //Http请求链接超时
    String TIME_OUT_ERROR_CODE = "00007";

    //token已经失效 重新退出登录
    String ACCESSTOKEN_EMPTY_CODE = "00008";

    //用户没有登录
    String USER_NOT_LOGIN_CODE = "00009";

    //系统错误
    String SYSTEM_ERROR_CODE = "99999";

}
