/*
 * Static hub that ties VideoManager callbacks, local broadcasts and the app's
 * foreground/background changes to the call. onCreate registers videoListener with VideoManager
 * and an EventReceiver for com.lc.rtc.event broadcasts; attachApplication installs the activity
 * lifecycle callbacks. Peer and membership updates go to an optional OnVideoEvent listener, are
 * kept in VideoState and are broadcast to the floating window. A member list of exactly one ends
 * the call. VideoState holds the shared call flags and lists, and resetState puts them back to
 * their starting values.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.listener.OnVideoEvent;
import com.lc.webrtcsdk.listener.VideoListener;

import java.util.ArrayList;
import java.util.List;

public class VideoWindowService {
    /**
     * Kept only after attachApplication has registered the lifecycle callbacks on it.
     */
    private static Application application;
    private static EventReceiver eventReceiver;
    private static boolean zoomed;

    //服务端监听事件
    private static OnVideoEvent listener;
    //视频监听
    private static VideoListener videoListener = new VideoListener() {

        @Override
        public void addConference(String peer) {
            // Peers reported while no call is active are dropped, even when a listener is
            // attached.
            if (!BaseVideoCall.videoActive) {
                return;
            }
            if (listener != null) {
                listener.onVideoAdd(peer);
            } else {
                // With no listener attached, peers are kept in conferenceMembers without
                // duplicates. The lock is the VideoState class, which VideoFrameActivity also holds
                // when it adds or clears members; resetState holds the service class lock instead.
                synchronized (VideoState.class) {
                    if (!VideoState.conferenceMembers.contains(peer)) {
                        VideoState.conferenceMembers.add(peer);
                    }
                }
            }
        }

        // members is a JSON array of user ids. Each update replaces memberList, stores the ids
        // joined with 、 in VideoConfig.members, and broadcasts the other members' names,
        // comma-separated, as type namechanged. Example: ["a","me","b"] with fromuser "me" stores
        // a、me、b and sends the names a,b.
        @Override
        public void onMemeberChange(String members) {
            List<String> memebersList = JSON.parseArray(members, String.class);
            if (!AppUtil.checkNull(listener)) {
                listener.onMembersChanged(memebersList);
            }

            VideoState.memberList.clear();
            VideoState.memberList.addAll(memebersList);
            // Every id gets a trailing 、; only the last one is trimmed below.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < memebersList.size(); i++) {
                sb.append(memebersList.get(i) + "、");
            }
            String string = sb.toString();
            if (string.endsWith("、")) {
                string = string.substring(0, string.length() - 1);
            }
            VideoConfig.members = string;
            //通知悬浮窗显示更新用户数据
            Intent intent = new Intent("com.window.action.event");
            // For an empty list, the joined string is empty and split returns one empty string.
            // Unless fromuser is itself empty, that empty string is appended, so names is empty.
            String[] users = string.split("、");
            StringBuffer nameBuffer = new StringBuffer();
            for (int i = 0; i <= users.length - 1; i++) {
                if (!users[i].equals(App.mUser.fromuser)) {
                    if (nameBuffer.length() == 0) {
                        nameBuffer.append(users[i]);
                    } else {
                        nameBuffer.append(",");
                        nameBuffer.append(users[i]);
                    }
                }
            }

            intent.putExtra("names", nameBuffer.toString());
            intent.putExtra("type", "namechanged");
            LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);

            // A list of exactly one member ends the call. onVideoCallEnd notifies the listener and
            // resets state, which already calls stopVideoCall; it is called a second time here.
            // leaveconference is then sent with App.mUser.touser.
            if (VideoState.memberList.size() == 1) {
                onVideoCallEnd();
                VideoManager.getInstance().stopVideoCall();

                VideoManager.getInstance().onServerEvent("leaveconference", App.mUser.touser);
            }
        }



        @Override
        public void removeConference(String peer) {
            if (listener != null) {
                listener.onVideoRemove(peer);
            }
        }

        // The listener is told before state is cleared, so it can still read VideoState.
        @Override
        public void onVideoCallEnd() {
            if (listener != null) {
                listener.onVideoClose();
            }
            resetState();
        }

        @Override
        public void onVideoCallStart() {
            super.onVideoCallStart();

        }

        // leaveconference is sent with an empty target only while a call is active; clearing
        // videoActive afterwards makes a second close do nothing.
        @Override
        public void onWindowClosed() {
            super.onWindowClosed();
            if (BaseVideoCall.videoActive) {
                VideoManager.getInstance().onServerEvent("leaveconference", "");
                BaseVideoCall.videoActive = false;
            }
        }
    };
    //监听app 前后台切换
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Activities started minus activities stopped; 0 means none is visible. Lifecycle
        // callbacks come on the main thread, so there is no lock.
        private int activityCount = 0;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

            // Checked before the increment, so it runs only on the 0→1 change, when the app
            // returns to the foreground during an active call. For desktop calls, cobrower_status
            // picks what happens. With 4, the loudspeaker goes on and sharing stays off. With 2,
            // the loudspeaker goes off and sharing stays off. With 5, nothing happens. Any other
            // value turns the loudspeaker on and starts sharing again.
            if (activityCount == 0&&BaseVideoCall.videoActive) {
                if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                    if (VideoConfig.cobrower_status == 4){
                        VideoManager.getInstance().loudspeaker(true);
                        VideoManager.getInstance().agentVideoForeground();
                        VideoManager.getInstance().shareScreen(false);
                    }else if(VideoConfig.cobrower_status == 2){
                        VideoManager.getInstance().loudspeaker(false);
                        VideoManager.getInstance().agentVideoForeground();
                        VideoManager.getInstance().shareScreen(false);

                    }else if (VideoConfig.cobrower_status != 5){
                        VideoManager.getInstance().loudspeaker(true);
                        VideoManager.getInstance().agentVideoForeground();
                        VideoManager.getInstance().shareScreen(true);
                    }

                } else {
                    VideoManager.getInstance().agentVideoForeground();
                }
            }
            activityCount++;

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Decremented first, so the branch runs on the 1→0 change, when the app goes to the
            // background. The agent is told, and desktop calls also turn the loudspeaker off and
            // stop sharing.
            activityCount--;
            if (activityCount == 0&&BaseVideoCall.videoActive) {
                //app 切换后台

                //发送app状态到Agent
                VideoManager.getInstance().agentVideoBackground();

                if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                    VideoManager.getInstance().loudspeaker(false);
                    VideoManager.getInstance().shareScreen(false);
                }

            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public VideoWindowService() {
        Logger.getInstance().error(VideoWindowService.class, "===WindowService==");
    }

    /**
     * Each call creates and registers a new EventReceiver and replaces the stored reference; the
     * earlier one is not unregistered here.
     */
    public static void onCreate() {
        Logger.getInstance().error(VideoWindowService.class, "===onCreate==");
        registerVideoListener();
        registerEventReceiver();
    }

    /**
     * Rejects a null application, then registers the one shared lifecycleCallbacks object on it.
     */
    public static void attachApplication(Application application) {
        if (application == null) {
            throw new NullPointerException("application is null");
        }
        VideoWindowService.application = application;
        VideoWindowService.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }


    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public static void addListener(OnVideoEvent listener) {
        VideoWindowService.listener = listener;
    }

    /**
     * zoomed is only set here; the zoom itself is sent to VideoManager as a server event with an
     * empty target.
     */
    public static void startZoom() {
        zoomed = true;
        VideoManager.getInstance().onServerEvent("zoom", "");
    }

    public static void removeListener() {
        listener = null;
    }

    private static void registerEventReceiver() {
        eventReceiver = new EventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lc.rtc.event");
        LocalBroadcastManager.getInstance(App.getAppCtx()).registerReceiver(eventReceiver, filter);
    }

    private static void registerVideoListener() {
        if (videoListener != null) {
            VideoManager.getInstance().addVideoListener(videoListener);
        }
    }

    /**
     * Puts VideoState back to its starting values: idle true and the other flags false, with both
     * lists empty. sdkEnabled is left unchanged. It also stops the call, unbinds all views and
     * empties VideoConfig.members.
     */
    private static void resetState() {
        synchronized (VideoWindowService.class) {
            VideoState.memberList.clear();
            VideoState.sharing = false;
            VideoState.micMuted = false;
            VideoState.idle = true;
            VideoState.conferenceJoined = false;
            VideoState.conferenceMembers.clear();
            VideoManager.getInstance().stopVideoCall();
            VideoManager.getInstance().unBindAll();
            VideoConfig.members = "";
        }
    }

    /**
     * Handles the event extra of com.lc.rtc.event broadcasts. refuse notifies the listener and
     * resets all state. release notifies a close, stops the call and sends leaveconference with an
     * empty target. leaveconference notifies a close, stops the call and passes tousername on. Any
     * other event goes straight to VideoManager with tousername.
     */
    static class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            Logger.getInstance().info(EventReceiver.class, "Event:" + event);
            if (AppUtil.isEqual(event, "refuse")) {
                if (!AppUtil.checkNull(listener)) {
                    listener.onVideoRefuseByAgent();
                }
                resetState();
                return;
            }

            if (AppUtil.isEqual(event, "release")) {
                if (!AppUtil.checkNull(listener)) {
                    listener.onVideoClose();
                }
                VideoManager.getInstance().stopVideoCall();
                VideoManager.getInstance().onServerEvent("leaveconference", "");
                return;

            }
            String tousername = intent.getStringExtra("tousername");
            if (AppUtil.isEqual(event, "leaveconference")) {
                //主动挂断
                // This count is only logged.
                int inConferenceMembers = VideoState.memberList.size();
                Logger.getInstance().info(EventReceiver.class, "inConferenceMembers:" + inConferenceMembers);
                if (!AppUtil.checkNull(listener)) {
                    listener.onVideoClose();
                }

                // Dispatched once, whether or not a call was active.
                VideoManager.getInstance().stopVideoCall();
                VideoManager.getInstance().onServerEvent(event, tousername);
                return;
            }

            VideoManager.getInstance().onServerEvent(event, tousername);
        }
    }

    /**
     * Call flags and lists for the whole process, read and written across this package. memberList
     * mirrors the last membership update; conferenceMembers collects peers that were reported
     * while no listener was attached.
     */
    public static class VideoState {
        public static boolean micMuted;
        public static boolean sharing;
        /**
         * True at start and again after each resetState.
         */
        public static boolean idle = true;
        public static boolean conferenceJoined;
        public static List<String> conferenceMembers = new ArrayList<>();
        public static List<String> memberList = new ArrayList<>();
        public static boolean sdkEnabled = false;
    }
}
