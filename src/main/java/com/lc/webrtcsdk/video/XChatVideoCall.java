/*
 * Concrete call that runs on the SDLActivity kit. startVideo starts the kit with a
 * RequestJoinConference message and joins. registerClient starts it with RequestRegister and also
 * sends that message to the agent. handleServerMessage runs a per-second call timer that it
 * broadcasts on com.window.action.timer. It also reports poor network, member changes and removed
 * parties to VideoManager, and tells it when the window opens or closes. View binding and frame
 * drawing go to the shared frameSource registry.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.RenderViewRegistry;
import com.lc.webrtcsdk.define.VideoRenderView;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XChatVideoCall extends BaseVideoCall {

    /**
     * Set on EventJoinSucc while a call is active and cleared by stopTimer; EventReleased treats a
     * non-null value as proof that the timer was running.
     */
    private ScheduledFuture<?> timerFuture;
    private ScheduledFuture<?> desktopFuture;


    /**
     * Shows minutes within the hour and seconds, dropping whole hours. Example: for 3725, 3725 %
     * 3600 = 125 and 125 / 60 = 2, while 3725 % 60 = 5, giving 02:05.
     */
    private String formatTimer(int timer) {
        int timerM = timer % 3600 / 60;
        int timerS = timer % 60;
        return String.format(Locale.CHINA, "%02d:%02d", timerM, timerS);
    }

    /**
     * cancel(true) may interrupt a tick that is running; resetting elapsedSeconds makes the next
     * timer start at 00:00.
     */
    private void stopTimer() {
        if (!AppUtil.checkNull(timerFuture)) {
            timerFuture.cancel(true);
            timerFuture = null;
        }
        elapsedSeconds = 0;
    }

    /**
     * Guarded by videoActive, so SDLActivity is only asked to leave once per active call. The room
     * in VideoConfig is cleared, but the media type is kept.
     */
    @Override
    void leaveConference() {
        if (!videoActive){
            return;
        }
        videoActive = false;
        SDLActivity.LeaveConference();

        //mark status as inactive
        VideoConfig.RTC_STATUS_VALUE = videoActive ;
        VideoConfig.RTC_ROOM_VALUE = "";
    }

    @Override
    void registerClient(Activity activity, User user) {

        // Rejects a missing gateway address before the kit is touched.
        if (AppUtil.checkNull(Constant.WS) ||  AppUtil.isEmpty(Constant.WS)) {
            throw new IllegalArgumentException("Constant.WS is null or empty");
        }
        try {
            JSONObject msg = new JSONObject();
            // webrtcId is set equal to fromuser here; startVideo and the desktop messages send
            // webrtcId.
            App.mUser.webrtcId = App.mUser.fromuser;
            msg.put("mgw", Constant.WS);
            msg.put("fromuser", App.mUser.webrtcId);
            msg.put("touser", App.mUser.touser);
            msg.put("msgtype", "RequestRegister");
            msg.put("mediatype", "video");
            msg.put("autoRecording", "false");

            // Starts the kit with the activity stored by bindActivity, not with the activity
            // argument.
            SDLActivity.initXChatKit(this.activity, msg.toString());

            Logger.getInstance().info(BaseVideoCall.class, "getPackageName:" + this.activity.getPackageName());
            Logger.getInstance().info(BaseVideoCall.class, "getPackageName:" + this.activity.getLocalClassName());


            SDLActivity.SendMsg2Agent(msg.toString());
            Logger.getInstance().info(BaseVideoCall.class, "WebRtc Register:" + msg.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void closeRemoteView(String peer) {
        frameSource.removeView(peer);
    }

    @Override
    void renderFrame(final String peer, Bitmap bitmapPixels,boolean isMirrored, boolean isRGBA, int rotateDegree) {
        frameSource.renderFrame(peer,bitmapPixels,isMirrored,isRGBA,rotateDegree);
    }

    @Override
    void attachRenderView(String peer, VideoRenderView surface) {
        frameSource.putView(peer,surface);
    }

    public void setRemoteName(String key, String val) {
        frameSource.swapViews(key, val);
    }

    /**
     * roomId, mediaType and their VideoConfig copies are written before the activity and
     * videoActive checks, so they change even when the join is skipped. A join needs a bound
     * activity and no active call. The registry is emptied or created, the kit is started with the
     * request JSON, and JoinConference is called. videoActive is set here only if the network
     * check passes; otherwise EventJoinSucc sets it later.
     */
    @Override
    void startVideo(String mediaType, String roomId,Activity activity) {
        if (AppUtil.checkNull(Constant.WS) || AppUtil.isEmpty(Constant.WS)) {
            throw new IllegalArgumentException("Constant.ws is null or empty");
        }
        this.roomId = roomId;
        this.mediaType = mediaType;
        VideoConfig.RTC_MEDIATYPE_VALUE =  mediaType ;
        VideoConfig.RTC_ROOM_VALUE = roomId ;

        try {

            if (this.activity == null) {
                return;
            }

            if (videoActive) {
                return;
            }

            if ( frameSource != null) {
                frameSource.clearViews();
            } else {
                frameSource = new RenderViewRegistry();
            }

            JSONObject msg = new JSONObject();
            msg.put("mgw", Constant.WS);
            msg.put("fromuser", App.mUser.webrtcId );
            msg.put("chatroom", roomId);
            msg.put("touser", App.mUser.touser);
            msg.put("msgtype", "RequestJoinConference");
            msg.put("mediatype", mediaType);
            msg.put("autoleave", false);
            msg.put("isagent", 0);
            msg.put("autoRecording", "false");
            msg.put("sharingmode", 0);
            SDLActivity.initXChatKit(this.activity, msg.toString());

            Logger.getInstance().info(BaseVideoCall.class, "getPackageName:" + this.activity.getPackageName());
            Logger.getInstance().info(BaseVideoCall.class, "getPackageName:" + this.activity.getLocalClassName());

            SDLActivity.JoinConference();
            if (NetWorkUtils.checkNetworkConnect(this.activity)){
                videoActive = true;
            }
            Logger.getInstance().info(BaseVideoCall.class, "WebRtc StartVideo:" + msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onWindowOpened() {

    }

    @Override
    void addAgentEvent(String peer) {
        //notify agent
        VideoManager.getInstance().agentAddEvent(peer);

    }

    /**
     * The reference is not cleared, and cancelling an already cancelled future again has no
     * effect.
     */
    public void cancelDesktopTask() {
        if (!AppUtil.checkNull(desktopFuture)) {
            desktopFuture.cancel(true);
        }
    }

    /**
     * If the JSON fails to parse, msgtype stays empty and matches no case, so the event is only
     * logged. Event types listed with a bare break are accepted and ignored.
     */
    @Override
    void handleServerMessage(String sdlEvent) {
        Logger.getInstance().info(BaseVideoCall.class, "rtc_server:" + sdlEvent);
        JSONObject json = null;
        String msgtype = "";
        String fromuser = "";
        try {
            json = new JSONObject(sdlEvent);
            msgtype = json.optString("msgtype");
            fromuser = json.optString("fromuser");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (msgtype) {
            case "EventJoinSucc":
                // When videoActive is already true, a joinsucc broadcast is sent and the timer
                // restarts from 0. Each tick broadcasts the current count and then increments it,
                // so the first tick, at delay 0, shows 00:00. When videoActive is false, this
                // success reports addVideoSuccess and marks the call active without starting the
                // timer.
                elapsedSeconds = 0;

                if (videoActive) {
                    Intent intent = new Intent("com.window.action.timer");
                    String timer = DateFormatUtils.getTimer(System.currentTimeMillis() - elapsedSeconds);
                    intent.putExtra("type", "joinsucc");
                    intent.putExtra("timer", timer);
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    stopTimer();
                    timerFuture = PoolThreads.getTimerSchedues().scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            Intent intent = new Intent("com.window.action.timer");
                            String timer = formatTimer(elapsedSeconds++);
                            intent.putExtra("type", "timer");
                            intent.putExtra("timer", timer);
                           LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                       }
                    }, 0, 1, TimeUnit.SECONDS);


                } else {
                    VideoManager.getInstance().addVideoSuccess();
                    videoActive = true;
                    //when join succ set videoActive = true
                    VideoConfig.RTC_STATUS_VALUE = videoActive ;

                }


                break;
            case "EventReleased":
                // For desktop calls, only a running timer leads to postDesktopEnd. This check must
                // come before stopTimer, which clears timerFuture.
                if (AppUtil.isEqual(mediaType, "desktop")) {//屏幕共享停止时通知agent end
                    if (!AppUtil.checkNull(timerFuture)) {
                        VideoManager.getInstance().postDesktopEnd();
                        cancelDesktopTask();
                    }
                }

                stopTimer();
                break;
            case "EventStatInfo":
                //弱网或者网络中断
                int up = json.optInt("up");

                // A poor-call notice is sent when either rate is below 50, both are non-zero, more
                // than one view is registered and windowOpen is true. windowOpen then stays false
                // until both rates exceed 50 or the window closes. Example: up 30, down 80 sends
                // the notice; up 60, down 80 re-arms it; up 50, down 50 does neither.
                int down = json.optInt("down");
                if ((up < 50 || down < 50) && frameSource.hasMultipleViews() && up != 0 && down != 0 && windowOpen) {
                    VideoManager.getInstance().agentVideoPoorCall();
                    windowOpen = false;
                }
                //恢复通信
                if (up > 50 && down > 50) windowOpen = true;
                break;
            case "EventMembersChanged":
                Logger.getInstance().info(XChatVideoCall.class, "isVideoStart:" + videoActive);
                // Ignored while videoActive is false. For desktop calls, the local user is made
                // the speaker and the layout is changed first; then the content array goes to
                // VideoManager as JSON text.
                if (videoActive) {
                    if (AppUtil.isEqual(mediaType, "desktop")) {
                        sendChangeSpeaker();
                        sendChangeLayout();
                    }
                    JSONArray membersArray = json.optJSONArray("content");
                    VideoManager.getInstance().inConferenceMemebersChanges(membersArray.toString());
                }
                break;
            case "EventPartyConnected":
                break;

            case "EventRegistered":
                break;
            case "EventPartyRemoved":
                // fromuser of the event names the party that was removed; it is empty if parsing
                // failed.
                VideoManager.getInstance().agentRemoveEvent(fromuser);
                break;

            case "EventRinging":
                break;
            case "EventEstablished":
                break;
            case "EventPartyAdded":
                break;
            case "EventWindowMinimized":
                break;
            case "EventWindowOpened":
                VideoManager.getInstance().agentWindowStart();
                onWindowOpened();
                break;
            case "EventWindowMaximized":
                break;
            case "EventWindowClosed":
                // Re-arms the poor-network notice for the next window.
                windowOpen = true;
                VideoManager.getInstance().agentWindowEnd();
                break;
            case "EventCameraDisabled":
                break;
            case "EventCameraEnabled":
                break;
            case "RequestHoldCall":
                break;
            case "RequestRetrieveCall":
                break;
        }
    }


    /**
     * Sends HideMyVideo for the current room; showDesktop sends the matching ShowMyVideo. Both
     * send webrtcId, which registerClient sets.
     */
    public void hideDesktop(){
        JSONObject msg = new JSONObject();
        try {
            msg.put("msgtype", "HideMyVideo");
            msg.put("chatroom", roomId);
            msg.put("fromuser", App.mUser.webrtcId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDLActivity.SendMsg2Agent(msg.toString());
        Logger.getInstance().info(XChatVideoCall.class, "hideDesktop:" + msg.toString());

    }

    public void showDesktop(){
        JSONObject msg1 = new JSONObject();
        try {
            msg1.put("msgtype", "ShowMyVideo");
            msg1.put("chatroom", roomId);
            msg1.put("fromuser", App.mUser.webrtcId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDLActivity.SendMsg2Agent(msg1.toString());
        Logger.getInstance().info(XChatVideoCall.class, "showDesktop:" + msg1.toString());

    }

}
