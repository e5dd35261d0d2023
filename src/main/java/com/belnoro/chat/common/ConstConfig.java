/*
 * Holds the chat module's process-wide constants: request and result codes, message codes for list
 * updates, relative resource paths, storage keys and permission names. It also holds a few mutable
 * static fields that any caller may read or overwrite. The two static blocks build lookup tables
 * when the class loads. permissions maps a function code string (the ChatFunction values) to the
 * permission names that function needs, and maps turns a permission name into its request code.
 */
package com.belnoro.chat.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统配置类
 */
public class ConstConfig {

    /**
     * Mutable process-wide flag that starts false and keeps whatever value the last writer gave it
     * until the process ends.
     */
    public static boolean loginByLink = false;

    /**
     * 返回码在300内
     */
    public static final int CODE_REQUEST_FAIL = 0xFE;//请求失败

    public static final int CODE_REQUEST_INTERNET_UNAVAIABLE = 0x90;//网络异常

    /**
     * 0xFE is 254, so this code is 270. That keeps it under the 300 limit noted above and distinct
     * from CODE_REQUEST_FAIL.
     */
    public static final int CODE_REQUEST_NO_MORE_DATA = CODE_REQUEST_FAIL + 16;//没有更多同样的数据

    public static final int ACTIVITY_RESULT_LINK_CODE = 0xB3;// Activity result code加解析

    public static final int MAX_TEXT_CHARACTER = 500;

    public static final int MAX_TEXT_LINES = 3;

    /**
     * The GO_* codes 1 to 4 only need to differ from one another, so a receiver can tell which
     * target was asked for.
     */
    public static final int GO_REQ_ROBOT_CODE = 0x1;

    public static final int GO_PLAY_CODE = 0x2;

    public static final int GO_CHAT_CODE = 0x3;

    public static final int GO_PROTOCOL_CODE = 0x4;

    public static final String CHAT_FLOAT_SETTING = "chat_float_setting";

    public static final String FRAGMENT_TAG = "fragment_window_tag";

    /**
     * 语音转文字CODE
     */
    public static final int SWITCH_VOICE_TO_TEXT = 0xAC;

    /**
     * 请求权限
     */
    public static final int REQUEST_WRITEPERMISSION_CODE = 0x1B8;

    /**
     * 上传图片CODE
     */
    public static final int REQUEST_PICKERPIC_CODE = 0x137;

    /**
     * 选择文件CODE
     */
    public static final int REQUEST_PICKFILE_CODE = 0x291;

    /**
     * 拍照CODE
     */
    public static final int REQUEST_TAKEPIC_CODE = 0x2cd;

    /**
     * 录像CODE
     */
    public static final int REQUEST_TAKEVIDEO_CODE = 0xdb;

    /**
     * 录音CODE
     */
    public static final int REQUEST_TAKEVOICECHANGE_CODE = 0x397;

    /**
     * 请求音视频权限CODE
     */
    public static final int REQUEST_VIDEOCALL_CODE = 0x29f;

    /**
     * 收到音频消息CODE
     */
    public static final int REQUEST_VOICE_CODE = 0x317;

    /**
     * 收到视频消息CODE
     */
    public static final int REQUEST_VIDEO_CODE = 0x316;

    /**
     * The REQUEST_* values above are all distinct, so an activity or permission result can be
     * routed back by its code. A new code must not reuse any of them.
     */
    public static final int REQUEST_COBROWER_CODE = 0x315;

    /**
     * 用户协议
     */
    public static final String PROTOCOL_URL_CN = "https://chat.example/webchat/terms_zh.html";
    public static final String PROTOCOL_URL_EN = "https://chat.example/webchat/terms_en.html";
    public static final String PROTOCOL_URL_HK = "https://chat.example/webchat/terms_hk.html";

    /**
     * 机器人引导视频
     */
    public static final String ROBOT_GUDIE_VIDEO_URL_CN = "get?filename=/public/Chatbot_Animation_NewVer02_0605_SC.mp4  ";
    /**
     * These are relative paths with a filename query, not full addresses, so a caller has to
     * prefix a server base before loading them.
     */
    public static final String ROBOT_GUDIE_VIDEO_URL_EN = "get?filename=/public/Chatbot_Animation_NewVer02_0605_ENG.mp4";
    public static final String ROBOT_GUDIE_VIDEO_URL_HK = "get?filename=/public/Chatbot_Animation_NewVer02_0605_TC.mp4";

    /**
     * 评价页面地址
     */
    public static final String EVALUATE_WEB_URL = "/webchat/aspirations.html";

    /**
     * token 签名时间戳
     */
    public static long token_sign_ts = 0;

    /**
     * 编辑框最大长度
     */
    public static final int EDIT_MAX_LENGTH = 1024;


    /**
     * 是否已初始化
     */
    public static boolean isInit = false;

    public static final String TYPE_LINK = "link";


    /**
     * 悬浮窗口类型
     */
    public static String function;
    /**
     * 最大排队人数
     */
    public static final int LOCAL_MAX_QUEUE_SIZE = 10;

    /**
     * 通知状态 false:退出，true:登录
     */
    public static boolean notify_login_status = false;
    /**
     * 通用单Item刷新
     */
    public static final int RECYCLERVIEW_UPDATE_ITEM = 300;

    /**
     * 删除单个Item
     */
    public static final int RECYCLERVIEW_REMOVE_ITEM = 400;

    /**
     * 完全刷新界面
     */
    public static final int RECYCLERVIEW_REFRESH_DATA = 500;

    /**
     * 滚动到最低部
     */
    public static final int RECYCLERVIEW_SCROLL_TO_BOTTOM = 236;


    /**
     * 插入当前的Item
     */
    public static final int RECYCLERVIEW_INSERT_LAST_ITEM = 200;


    /**
     * 插入了一个满意度
     */
    public static final int RECYCLERVIEW_INSERT_LAST_SATISFATION = 252;

    /**
     * 设置经过筛选过的列表
     */
    public static final int RECYCLERVIEW_SET_REFRESH_DATA = 600;


    /**
     * access_token的存储key
     */
    public static String ACCESSTOKEN_KEY = "accesstoken";

    /**
     * Like ACCESSTOKEN_KEY, this key is not final. Reassigning it at runtime changes the key that
     * every later read uses.
     */
    public static String ACCESSTOKEN_KEY_2 = "accesstoken2";

    public static final String COMMODITY_KEY = "commodity_key";


    /**
     * 从网络刷新数据
     */
    public static final int RECYCLERVIEW_REFRESH_DATA_FROM_NET = 700;

    /**
     * 插入转人工Item
     */
    public static final int RECYCLERVIEW_INSERT_ZRG_ITEM = 612;


    /**
     * SHOW_HINT, UPDATE_WINDOW and SHOW_NORMAL_WINDOW are the distinct values 6, 5 and 7, so they
     * can share one switch without colliding.
     */
    public static final int SHOW_HINT = 6;

    public static final int UPDATE_WINDOW = 5;

    public static final int SHOW_NORMAL_WINDOW = 7;

    /**
     * 权限控制
     */
    public final static String camera_permission = "camera";
    /**
     * The string values, not the field names, are what the permissions lists and the maps table
     * store and compare.
     */
    public final static String microphone_permission = "microphone";
    public final static String write_storage_permission = "write_storage";
    public final static String read_storage_permission = "read_storage";

    /**
     * These four request codes run 0x9001 to 0x9004, a range apart from every other code in this
     * class.
     */
    public final static int camera_code = 0x9001;
    public final static int microphone_code = 0x9002;
    public final static int read_storage_code = 0x9003;
    public final static int write_storage_code = 0x9004;

    /**
     * 功能按钮权限码
     */
    public static final Map<String, List<String>> permissions = new HashMap<String, List<String>>();

    /**
     * Mutable flag that starts false, and every reader in the process sees the latest write.
     */
    public static boolean HAS_SYSTEM_ALERT_PERMISSION = false;

    static {
        // Keys match ChatFunction values. For example, "1" (VIDEO) needs camera, storage write and
        // microphone, while "4" (PHOTOS) needs storage write only. The Arrays.asList lists are
        // fixed-size, so adding to or removing from them throws.
        permissions.put("1", Arrays.asList(camera_permission, write_storage_permission, microphone_permission));
        permissions.put("2", Arrays.asList(write_storage_permission, microphone_permission));
        permissions.put("6", Arrays.asList(write_storage_permission));
        permissions.put("8", Arrays.asList(write_storage_permission));
        permissions.put("9", Arrays.asList(write_storage_permission));
        permissions.put("3", Arrays.asList(write_storage_permission, microphone_permission));
        permissions.put("7", Arrays.asList(write_storage_permission, microphone_permission));
        permissions.put("5", Arrays.asList(camera_permission, write_storage_permission));
        permissions.put("4", Arrays.asList(write_storage_permission));
    }

    /**
     * Reverse lookup from permission name to request code. read_storage_permission has no entry,
     * so get() returns null for it, and unboxing that null into an int throws.
     */
    public static final Map<String, Integer> maps = new HashMap<String, Integer>();

    static {
        maps.put(camera_permission, camera_code);
        maps.put(write_storage_permission, write_storage_code);
        maps.put(microphone_permission, microphone_code);
    }

}
