/*
 * A serializable holder for account and chat-session data, with public mutable fields and no
 * behaviour. Some fields start with defaults, such as "appchat", "video", "logout" and "zh-hk", or
 * with empty strings. The rest, including token, tenantId and url_expire_stamp, stay null until
 * assigned.
 */
package com.lc.commonlib;

import java.io.Serializable;

/*************************************************
 * Description: 账号信息
 **************************************************/
public class User implements Serializable {
    // 用户名
    public String userName;
    // 令牌
    public String token;
    // 邮箱
    public String email;
    // 电话
    public String phone;
    // 状态
    public int userStatus = 0;
    // 类型
    public String channelType = "appchat";
    // 客户等级
    public int clientLevel = 1;
    // 媒体类型
    public String mediatype = "video";
    /**
     * Starts as an empty string rather than null, as do real_username, segment, cinNumber and
     * bankCode.
     */
    public String its = "";
    public String real_username = "";
    // 业务类型
    public String bizType;
    // 技能队列
    public String skillGroup;
    // 静默队列
    public String silentGroup;
    //渠道
    public String channel;
    public String segment = "";
    // 功能ID
    public String functionId = "";
    // 发送者
    public String fromuser;
    // 接收者
    public String touser;
    // 来源
    public String source = "";
    // erm唯一ID
    public String erm_id;
    // erm名称
    public String erm_name;
    // 登录状态
    public String loginStatus = "logout";
    /**
     * No initial value, so this and the next two fields are null until set.
     */
    public String tenantId;
    public String stamp;
    public String webrtcId;

    // 当前的语言
    public String language = "zh-hk";

    public String cinNumber = "";

    public String bankCode = "";
    public String url_expire_stamp;

    // 支持ERM唯一ID
    public String support_erm_id;
    // 支持ERM名称
    public String support_erm_name;
}
