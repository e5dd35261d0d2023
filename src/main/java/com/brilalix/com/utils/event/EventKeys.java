/*
 * Defines string constants that name events. Each value is the constant's name with a "key_"
 * prefix, mostly lowercased, and no two constants here share a value. The fields are public static
 * final Strings set from literals, so Java inlines them into every class that uses them. A changed
 * value takes effect there only after those classes are recompiled.
 */
package com.brilalix.com.utils.event;

/**
 * Holds only constants and has no instance state. Code that refers to an event should use these
 * fields rather than retyping the literal, since the string is the event's identity.
 */
public class EventKeys {

    // qr
    public static final String CALL_QR_ACTION_JS = "key_call_qr_action_js";
    public static final String QR_CHECK_SUCCESS_JS = "key_qr_check_success_js";
    public static final String DOWNLOAD_IDV_CERS_SUCCESS = "key_download_idv_cers_success";
    public static final String DOWNLOAD_FRP_CERS_SUCCESS = "key_download_frp_cers_success";

    public static final String INTRO_PAGE_JUMP_JS = "key_intro_page_jump_js";

    public static final String IDV_RESTART_PIC ="key_idv_restart_pic";
    public static final String IDV_CLOSE_ALL_PAGE = "key_idv_close_all_page"; // IDV: close all activity
    public static final String IDV_CLOSE_CAPTURE_PAGE = "key_idv_close_capture_page"; // IDV: close camera capture page
    public static final String IDV_VSS_MBK = "key_idv_vss_mbk";

    public static final String FRP_ERROR_INFO = "key_frp_error_info"; // IDV: FRP error

    public static final String RELOAD_ABK = "key_reload_abk"; // reload ABK page

    public static final String CALL_ABK_JS = "key_call_abk_js"; // call abk js
    public static final String CALL_SCAN_RESULT_JS = "key_call_scan_result_js"; // call scan result js
    public static final String CALL_FPS_JS = "key_call_fps_js"; // call fps js
    public static final String CALL_ONLINECHAT_JS = "key_call_onlinechat_js";

    public static final String REFRESH_ABK_SESSION_JS = "key_refresh_abk_session_js";

    public static final String CALL_LOAD_MBK_JS_FROM_LEFTMENU = "key_call_load_mbk_js_from_leftmenu";  // left menu
    public static final String CALL_LOAD_MBA_JS_FROM_LEFTMENU = "key_call_load_mba_js_from_leftmenu";

    public static final String CALL_HANDLE_ASR_IN_MBK = "key_call_handle_asr_in_mbk";
    public static final String OCS_CALL_MBK_JS = "key_ocs_call_mbk_js";
    public static final String OCS_JUMP_MBK_JS = "key_ocs_jump_mbk_js";

    public static final String CALL_HANDLE_ASR_IN_BRANCH = "key_call_handle_asr_in_branch";
    public static final String CALL_HANDLE_ASR_IN_BRANCHLIST = "key_call_handle_asr_in_branchlist";
    public static final String CALL_HANDLE_RESULT_IN_BRANCH = "key_call_handle_result_in_branch";
    public static final String CALL_HANDLE_RESULT_IN_BRANCHLIST = "key_call_handle_result_in_branchlist";

    public static final String CALL_LOAD_MBA_JS_IN_MBA = "key_call_load_mba_js_in_mba";
    public static final String LOAD_FIO_JS_IN_MBK = "key_load_fio_js_in_mbk";
    public static final String LOAD_FIO_JS_IN_MBA = "key_load_fio_js_in_mba";

    public static final String CALL_BUTTON_ACTION_JS = "key_call_button_action_js";
    public static final String CALL_BUTTON_ACTION_FINISH_JS = "key_call_button_action_finish_js";

    public static final String CALL_HANDLE_RESULT_IN_SCANQRCODE = "key_call_handle_result_in_scanqrcode";

    public static final String CALL_GO_HOME = "key_call_go_home";
    /**
     * The value keeps the mixed-case "refNo". String comparison is case-sensitive, so a lowercased
     * "refno" key will not match it.
     */
    public static final String CALL_HANDLE_SCAN_REFNO_RESULT = "key_call_handle_scan_refNo_result";

    public static final String SHOW_MBK_TIMEOUT_OVERLAY = "key_show_mbk_timeout_overlay"; // show MBK overlay when timeout

    public static final String PAGE_ACTIVE = "key_page_active";

    /**
     * The value ends in uppercase "MODE", unlike the lowercase pattern elsewhere. Any code that
     * builds or compares this key must use that exact case.
     */
    public static final String VIDEO_EXIT_FULLSCREEN_MODE = "key_video_exit_fullscreen_MODE";
}
