/*
 * Holds constants naming message kinds: integer codes for sent and received chat items in separate
 * ranges, plus string tags for message, event and file kinds.
 */
package com.belnoro.sdk.message;

public class MsgType {
    /**
     * Send codes run 247 to 253 and receive codes 347 to 361, so the two ranges never overlap and
     * the range alone tells a sent item from a received one.
     */
    public static final int CHAT_ITEM_SEND_TEXT = 247;
    public static final int CHAT_ITEM_SEND_IMAGE = 248;
    public static final int CHAT_ITEM_SEND_VOICE = 249;
    public static final int CHAT_ITEM_SEND_VIDEO = 250;
    public static final int CHAT_ITEM_SEND_LOCATION = 251;
    public static final int CHAT_ITEM_SEND_FILE = 252;
    public static final int CHAT_ITEM_SEND_LINK = 253;

    /**
     * Only text, image, voice, video and location sit exactly 100 above their send code, for
     * example 248 image send and 348 image receive; file is 252 versus 355 and link 253 versus
     * 354, so adding 100 does not convert those.
     */
    public static final int CHAT_ITEM_RECEIVER_TEXT = 347;
    public static final int CHAT_ITEM_RECEIVER_IMAGE = 348;
    public static final int CHAT_ITEM_RECEIVER_VOICE = 349;
    public static final int CHAT_ITEM_RECEIVER_VIDEO = 350;
    public static final int CHAT_ITEM_RECEIVER_LOCATION = 351;
    public static final int CHAT_ITEM_RECEIVER_SATISFACTON = 352;
    public static final int CHAT_ITEM_RECEIVER_TEXT_ANSWER = 353;
    public static final int CHAT_ITEM_RECEIVER_LINK = 354;
    public static final int CHAT_ITEM_RECEIVER_FILE = 355;
    public static final int CHAT_ITEM_RECEIVER_NOTICE = 356;
    /**
     * The history divider code lies in the receive range although it names no received content.
     */
    public static final int CHAT_ITEM_HISTORY_DEVIDER = 357;
    public static final int CHAT_ITEM_RECEIVER_REBOOT = 358;
    public static final int CHAT_ITEM_RECEIER_HOT_ISSUES = 359;
    public static final int CHAT_ITEM_RECEIER_INVITE = 360;
    public static final int CHAT_ITEM_RECEIER_TRANSACTION = 361;

    //这是接受的类型
    public static final String SERVER_TEXT = "text";
    /**
     * Tags mix lowercase words with camel-case event names such as EventInputStart, and Java
     * string equality is case-sensitive, so matches need the exact casing shown.
     */
    public static final String SERVER_IMAGE = "image";
    public static final String SERVER_VOICE = "voice";
    public static final String SERVER_VIDEO = "video";
    public static final String SERVER_LOCATION = "location";
    public static final String SERVER_SATISFACTON = "satisfaction";
    public static final String SERVER_TEXT_ANSWER = "text_answer";
    public static final String SERVER_LINK = "link";
    public static final String SERVER_SYSTEMMSG = "systemmsg";
    public static final String SERVER_INPUT_START = "EventInputStart";
    public static final String SERVER_INPUT_END = "EventInputEnd";
    public static final String SERVER_LANGUAGE_CHANGED = "languagechange";
    //多渠道消息 在线用户的列表
    public static final String SERVER_USER_LOGIN = "userLogin";
    public static final String SERVER_USER_LOGOUT = "userLogout";
    public static final String SERVER_TRANSACTION = "transaction";

    //总的消息数
    public static final String SERVER_TOTALRREAD = "EventTotalRead";

    /**
     * Some file tags are plain extensions like txt and csv, while others name a document family
     * such as word or excel.
     */
    public static final String SERVER_FILE_TEXT = "txt";
    public static final String SERVER_FILE_WORD = "word";
    public static final String SERVER_FILE_EXCEL = "excel";
    public static final String SERVER_FILE_PPT = "ppt";
    public static final String SERVER_FILE_PDF = "pdf";
    public static final String SERVER_FILE_RTF = "rtf";     //rtf文件
    public static final String SERVER_FILE_XPS = "xps";
    public static final String SERVER_FILE_NUMBER = "numbers"; //ios苹果电子表格
    public static final String SERVER_FILE_PAGES = "pages";  //ios苹果电子文稿
    public static final String SERVER_FILE_CSV ="csv";
    public static final String SERVER_FILE_KEY = "key";   //ios苹果ppt
}
