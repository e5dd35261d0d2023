package com.belnoro.sdk;

import com.belnoro.sdk.entiy.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The chat session's shared state: session status, room and agent, and the messages on screen. */
public class ChatConstant {
    /** "normal" | "queued" | "established" */
    public static String SESSION_STATUS = "normal";
    public static final List<ChatMessage> Datas = Collections.synchronizedList(new ArrayList<ChatMessage>());
    public static final Map<String, ChatMessage> UnReadDatas = new ConcurrentHashMap<>();
    public static final Map<String, Integer> IDs_Positions = new HashMap<>();
    public static String ROOM_ID = "";
    public static String QUEUE_NAME = "";
    public static String AGENT_ID = "";
    public static String AGENT_NICKNAME = "";
    public static String CURR_AGENT_NAME = "";
    public static int CURR_AGENT_GENDER = -3;
    public static int genderMap = 3;
    /** "robot" | "agent" | "system" */
    public static String CHAT_ROLE = "robot";
    public static String SILENT_ROLE = "";
    public static String SAVE_ITS_NUMBER = "";
    public static String sCurrentPageId = "";
    public static boolean sIsNeedCallCobwer = false;
    public static boolean isFirstInChat = true;
    public static boolean HAD_SESSION_PREVIOUS = false;
    public static boolean IS_FIRST_CONNECT_END_SESSION = false;
    public static boolean isSendVideoStart = false;
    /** client clock minus server clock, ms */
    public static long SERVICE_AND_CLIENT_TIME_DUR = 0L;
    /** history page to load next */
    public static int REFRESH_CURRENT_LOAD_PAGE = 1;
    /** function ids whose agent request waits for the socket */
    public static final List<String> sFunctionId124Client = new ArrayList<>();
    /** headers of the global-params request */
    public static final Map<String, String> PARAMS = new HashMap<>();
}
