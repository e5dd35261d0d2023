/*
 * String constants naming the video, voice and co-browsing events the chat exchanges, kept with
 * their existing spelling.
 */
package com.belnoro.sdk.video;

/**
 * 视频事件
 */

public class VideoEvent {

    public static final String VIDYO_START = "videostart";
    public static final String VIDYO_REFUSE = "refuse";
    public static final String VIDYO_END = "hangup";
    public static final String VOICE_START = "voicestart";
    /**
     * The event sent when the agent leaves the conference, as opposed to VIDYO_END for a hang-up.
     */
    public static final String VIDEO_END_BY_AGENT = "leaveconference";
    public static final String COBROWER_START = "start_cobrower";
    public static final String COBROWER_REFUSE = "refuse_cobrower";
    public static final String COBROWER_STOP = "stop_cobrower";

    public static final String COBROWER_PAUSE = "pause_cobrower";//暂停协浏览
}
