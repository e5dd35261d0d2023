/*
 * Drives the call screen for a video or audio call, keeping its views in step with the static call
 * state in VideoWindowService.VideoState that other parts of the SDK also read and write. Call
 * events reach the anonymous OnVideoEvent listener, which posts coded messages to ActivityHandler
 * so view work runs on the thread that created the handler in onCreate. Toolbar buttons flip the
 * shared flags and forward them to VideoManager. On the home key, or when overlay permission comes
 * back granted, the activity unbinds its views, calls VideoWindowService.startZoom and finishes.
 * onSaveInstanceState stores the call settings that onCreate reads back to restart the call.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.floatwindow.FloatWindowManager;
import com.lc.webrtcsdk.listener.OnVideoEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoFrameActivity extends AppCompatActivity {

    private Handler handler;
    private Activity activity;
    private ImageView switchCameraButton;
    private VideoRenderView localVideoView;
    private VideoRenderView remoteVideoView;
    private CheckBox microphoneToggle;
    private CheckBox loudspeakerToggle;
    private CheckBox voiceToggle;
    private RecyclerView voiceList;
    private VoiceAdapter voiceAdapter;
    private GridLayoutManager gridLayoutManager;
    private String roomName;
    private SystemEventReceiver receiver = null;
    /**
     * Time of the last camera switch in milliseconds; onCreate sets it to the current time, so the
     * first switch is only accepted once 2000 ms have passed since the screen opened.
     */
    private volatile long lastSwitchTime = 0;
    private OnVideoEvent videoEventListener = new OnVideoEvent() {
        /**
         * 视频数据添加到渲染器里.
         */
        @Override
        public void onVideoAdd(String userId) {
            // Adds the id under the VideoState class lock and returns on a duplicate, so each
            // participant is bound to a view at most once until the list is cleared.
            synchronized (VideoWindowService.VideoState.class) {
                if (VideoWindowService.VideoState.conferenceMembers.contains(userId)) {
                    return;
                }
                VideoWindowService.VideoState.conferenceMembers.add(userId);
            }
            // Locks the listener object itself, not the activity.
            synchronized (this) {
                // The user's own id is drawn in the local view and the id equal to
                // VideoConfig.RTC_ROOM_VALUE in the remote view; any other id is recorded but gets
                // no view.
                if (AppUtil.isEqual(userId, App.mUser.webrtcId)) {
                    VideoManager.getInstance().bind(userId, localVideoView);
                } else if (AppUtil.isEqual(userId, VideoConfig.RTC_ROOM_VALUE)) {
                    VideoManager.getInstance().bind(userId, remoteVideoView);
                }
            }
            // The size is read outside the lock; when it is exactly two, message 100 asks the
            // handler to swap the two streams.
            if (VideoWindowService.VideoState.conferenceMembers.size() == 2) {
                handler.sendEmptyMessage(100);
            }
        }

        @Override
        public void onVideoRemove(String userId) {

        }

        @Override
        public void onVideoClose() {
            // Teardown is posted as message 500 so it runs on the handler's thread.
            handler.sendEmptyMessage(500);
        }


        @Override
        public void onVideoRefuseByAgent() {

        }

        @Override
        public void onMembersChanged(List<String> keys) {
            // The new member list is passed to the handler as message 200, which updates the voice
            // grid or the remote view depending on media type.
            Message message = Message.obtain();
            message.what = 200;
            message.obj = keys;
            handler.sendMessage(message);
        }
    };

    /**
     * The null check keeps the receiver from being registered twice; onDestroy resets the field to
     * null.
     */
    private void registerSystemEventReceiver() {
        if (receiver == null) {
            this.receiver = new SystemEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("louder.is.open");
            filter.addAction("media.play.end");
            registerReceiver(this.receiver, filter);
        }
    }

    /**
     * Hands off to the floating window only when memberList has at least one entry; with an empty
     * list nothing happens and the screen stays open.
     */
    private void finishIfConnected() {
        if (VideoWindowService.VideoState.memberList.size() > 0) {
            VideoManager.getInstance().unBindAll();
            VideoWindowService.startZoom();
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Locks on the class, so callers from any instance are serialised; a call made, say, 1500 ms
     * after the last switch is ignored and lastSwitchTime stays unchanged.
     */
    public void switchCameraThrottled() {
        synchronized (VideoFrameActivity.class) {
            if (System.currentTimeMillis() - lastSwitchTime > 2000) {
                VideoManager.getInstance().switchCamera();
                lastSwitchTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Stops the call and returns every shared flag to the same defaults onCreate sets for an empty
     * conference, so a later screen starts from a clean state.
     */
    public void hangup(View view) {
        VideoManager.getInstance().unBindAll();
        VideoManager.getInstance().agentWindowClose();
        VideoManager.getInstance().stopVideoCall();
        VideoWindowService.VideoState.memberList.clear();
        VideoWindowService.VideoState.conferenceMembers.clear();
        VideoWindowService.VideoState.sharing = false;
        VideoWindowService.VideoState.micMuted = false;
        VideoWindowService.VideoState.conferenceJoined = false;
        VideoWindowService.VideoState.idle = true;
        finish();
    }

    /**
     * Flips the idle flag and passes it to VideoManager.loudspeaker; onResume shows the same flag
     * on the loudspeaker checkbox.
     */
    public void loadVoice(View view) {
        VideoWindowService.VideoState.idle = (!VideoWindowService.VideoState.idle);
        VideoManager.getInstance().loudspeaker(VideoWindowService.VideoState.idle);
    }

    /**
     * The sharing flag holds the camera-mute state that VideoManager.muteCamera receives.
     */
    public void muteCamera(View view) {
        VideoWindowService.VideoState.sharing = (!VideoWindowService.VideoState.sharing);
        VideoManager.getInstance().muteCamera(VideoWindowService.VideoState.sharing);
    }

    /**
     * micMuted is toggled and then pushed to the microphone, so the flag and the device state flip
     * together.
     */
    public void muteVoice(View view) {
        VideoWindowService.VideoState.micMuted = (!VideoWindowService.VideoState.micMuted);
        VideoManager.getInstance().muteMicphone(VideoWindowService.VideoState.micMuted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("VideoFrameActivity", "data:" + data);
        // On request code 495 the overlay permission is checked again, and only if it is now held
        // does the screen shrink to the floating window.
        if ((requestCode == 495) && (FloatWindowManager.getInstance().checkPermission(this.activity))) {
            finishIfConnected();
        }
    }

    /**
     * Left empty so the back key neither finishes the screen nor ends the call; the user leaves
     * through hang-up or scale.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_frame_video);
        lastSwitchTime = System.currentTimeMillis();
        // A non-null bundle means the activity is being recreated: VideoManager is initialised
        // again with the saved user, the VideoConfig statics are restored, and the call restarts
        // if it was active, before the listener is added below.
        if (!AppUtil.checkNull(savedInstanceState)) {
            Logger.getInstance().info(VideoFrameActivity.class, "onRestoreInstanceState" + savedInstanceState.toString());
            VideoManager.getInstance().initApp(getApplication());
            User user = (User) savedInstanceState.getSerializable("user");
            VideoManager.getInstance().init(user, this, false);
            boolean videoActive = savedInstanceState.getBoolean("status");
            VideoConfig.RTC_MEDIATYPE_VALUE = savedInstanceState.getString("RTC_MEDIATYPE");
            VideoConfig.RTC_STATUS_VALUE = savedInstanceState.getBoolean("RTC_STATUS");
            VideoConfig.RTC_ROOM_VALUE = savedInstanceState.getString("RTC_ROOM");
            VideoConfig.cobrower_status = savedInstanceState.getInt("RTC_COBROWER_STATUS");
            if (videoActive) {
                String mediaType = savedInstanceState.getString("mediatype");
                String chatRoom = savedInstanceState.getString("chatroom");
                VideoManager.getInstance().startVideoCallWithoutUi(chatRoom, mediaType, this);
            }
        }
        this.activity = this;
        // The listener is added before any view is looked up, so events delivered before the views
        // are assigned would find null view fields.
        VideoWindowService.addListener(this.videoEventListener);
        this.handler = new ActivityHandler(this);
        registerSystemEventReceiver();
        this.roomName = getIntent().getStringExtra("room");
        this.localVideoView = ((VideoRenderView) findViewById(R.id.row_1_col_1));
        this.microphoneToggle = ((CheckBox) findViewById(R.id.tool_voice));
        this.voiceToggle = ((CheckBox) findViewById(R.id.tool_camera));
        this.loudspeakerToggle = ((CheckBox) findViewById(R.id.tool_louder));
        this.switchCameraButton = ((ImageView) findViewById(R.id.video_tool_switch_camera));
        // The click handler checks the same 2000 ms window before taking the lock;
        // switchCameraThrottled checks it again under the lock.
        this.switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastSwitchTime > 2000) {
                    switchCameraThrottled();
                }
            }
        });
        this.voiceList = ((RecyclerView) findViewById(R.id.voice_client_rv));
        this.remoteVideoView = ((VideoRenderView) findViewById(R.id.row_1_col_2));
        // In audio mode the camera controls are disabled, both video views are hidden, and a
        // two-column grid is shown; the current memberList is posted as message 200 so the adapter
        // fills immediately.
        if (AppUtil.isEqual(App.mUser.mediatype, "audio")) {
            this.switchCameraButton.setEnabled(false);
            this.switchCameraButton.setClickable(false);
            this.voiceToggle.setEnabled(false);
            this.voiceToggle.setClickable(false);
            this.localVideoView.setVisibility(View.GONE);
            this.voiceList.setVisibility(View.VISIBLE);
            this.remoteVideoView.setVisibility(View.GONE);
            this.voiceAdapter = new VoiceAdapter(this);
            this.gridLayoutManager = new GridLayoutManager(this, 2);
            this.voiceList.setLayoutManager(this.gridLayoutManager);
            this.voiceList.setAdapter(this.voiceAdapter);
            Message message = Message.obtain();
            message.obj = VideoWindowService.VideoState.memberList;
            message.what = 200;
            this.handler.sendMessage(message);
        }
        // When a room is given and no call is active, stale members and bindings are cleared under
        // the VideoState lock before the call starts.
        if (this.roomName != null && !TextUtils.isEmpty(this.roomName)) {
            if (!BaseVideoCall.videoActive) {
                synchronized (VideoWindowService.VideoState.class) {
                    VideoWindowService.VideoState.conferenceMembers.clear();
                    VideoWindowService.VideoState.memberList.clear();
                    VideoManager.getInstance().unBindAll();
                }
            }
            VideoManager.getInstance().startVideoCallWithoutUi(this.roomName, App.mUser.mediatype, this);
        }
        // With no conference members yet, the flags are reset so the checkboxes in onResume start
        // unchecked.
        if (VideoWindowService.VideoState.conferenceMembers.size() == 0) {
            VideoWindowService.VideoState.idle = true;
            VideoWindowService.VideoState.conferenceJoined = false;
            VideoWindowService.VideoState.micMuted = false;
            VideoWindowService.VideoState.sharing = false;
        } else {
            // With a single member, that member is shown in the local view.
            if (VideoWindowService.VideoState.conferenceMembers.size() == 1) {
                final String key = VideoWindowService.VideoState.conferenceMembers.get(0);
                this.localVideoView.setTag(key);
                VideoManager.getInstance().bind(key, this.localVideoView);
            }
            // With two or more entries in memberList, the user's own id is bound to the remote
            // view and every other id to the local view, so the last other id in the list ends up
            // shown there.
            if (VideoWindowService.VideoState.memberList.size() >= 2) {
                // More than two members hides the remote view, the same rule the handler applies
                // for message 200.
                if (VideoWindowService.VideoState.memberList.size() > 2) {
                    this.remoteVideoView.setVisibility(View.GONE);
                }
                for (int i = 0; i < VideoWindowService.VideoState.conferenceMembers.size(); i++) {
                    final String key = VideoWindowService.VideoState.conferenceMembers.get(i);
                    if (AppUtil.isEqual(key, App.mUser.webrtcId)) {
                        this.remoteVideoView.setTag(key);
                        VideoManager.getInstance().bind(key, this.remoteVideoView);
                    }else {
                        this.localVideoView.setTag(key);
                        VideoManager.getInstance().bind(key, this.localVideoView);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener and releases every view binding so no stream is drawn into views of
        // a destroyed activity.
        super.onDestroy();
        lastSwitchTime = 0;
        VideoWindowService.removeListener();
        VideoManager.getInstance().unBindAll();
        if (this.receiver != null) {
            // Unregistering is wrapped so an exception is only printed, and the finally block
            // clears the field either way.
            try {
                unregisterReceiver(this.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                receiver = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checkboxes are refreshed from the shared flags on every resume, so changes made to
        // those flags while this screen was in the background are shown.
        this.microphoneToggle.setChecked(VideoWindowService.VideoState.micMuted);
        this.loudspeakerToggle.setChecked(VideoWindowService.VideoState.idle);
        this.voiceToggle.setChecked(VideoWindowService.VideoState.sharing);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.getInstance().info(VideoFrameActivity.class, "onSaveInstanceState");
        outState.putBoolean("status", BaseVideoCall.videoActive);
        outState.putString("mediatype", VideoManager.getInstance().getMediaType());
        outState.putString("chatroom", this.roomName);
        outState.putSerializable("user", App.mUser);
        outState.putString("RTC_MEDIATYPE", VideoConfig.RTC_MEDIATYPE_VALUE);
        outState.putBoolean("RTC_STATUS", VideoConfig.RTC_STATUS_VALUE);
        outState.putString("RTC_ROOM", VideoConfig.RTC_ROOM_VALUE);
        outState.putInt("RTC_COBROWER_STATUS", VideoConfig.cobrower_status);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shrinks to the floating window under the same member-count rule as the home key.
     */
    public void scale(View view) {
        finishIfConnected();
    }

    // 100: switch video, 200: members changed, 500: call closed
    class ActivityHandler extends Handler {

        /**
         * Held weakly; handleMessage returns early once the activity has been collected.
         */
        WeakReference<VideoFrameActivity> activityRef;

        public ActivityHandler(VideoFrameActivity activity) {
            super();
            this.activityRef = new WeakReference<VideoFrameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            VideoFrameActivity videoFrameActivity = this.activityRef.get();
            if (videoFrameActivity == null) {
                return;
            }
            // Message 100 swaps the local and remote streams through VideoManager.switchVideo.
            if (msg.what == 100) {
                VideoManager.getInstance().switchVideo(App.mUser.webrtcId, VideoConfig.RTC_ROOM_VALUE);
            }
            if (msg.what == 200) {
                // msg.obj must be a List of ids; both senders in this class post one.
                List<String> members = (List<String>) msg.obj;
                String mediaType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(mediaType, "audio")) {
                    // The adapter exists only when onCreate took the audio path, so a 200 message
                    // with no adapter is dropped.
                    if (AppUtil.checkNull(voiceAdapter)) {
                        return;
                    }
                    voiceAdapter.updateMembers(members);
                } else if (AppUtil.isEqual(mediaType, "video")) {
                    // In video mode the remote view hides for more than two members and shows for
                    // exactly two; with one or none its visibility is left as it was.
                    int i = members.size();
                    if (i > 2) {
                        remoteVideoView.setVisibility(View.GONE);
                    } else if (i == 2) {
                        remoteVideoView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Message 500 releases the views, stops the call and closes the screen.
            if (msg.what == 500) {
                VideoManager.getInstance().unBindAll();
                VideoManager.getInstance().stopVideoCall();
                VideoFrameActivity.this.finish();
            }
        }
    }


    private class SystemEventReceiver extends BroadcastReceiver {

        private final String recentAppsTag = "recentapps";

        private SystemEventReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only on the home key or the gesture-navigation reason; without overlay
            // permission it requests it, otherwise it shrinks to the floating window.
            if (TextUtils.equals(action, "android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra("reason");
                if ((TextUtils.equals("homekey", reason)) || (TextUtils.equals("fs_gesture", reason))) {
                    if (!FloatWindowManager.getInstance().checkPermission(activity)) {
                        FloatWindowManager.getInstance().applyPermission(activity);
                    } else {
                        finishIfConnected();
                    }
                }
            }

            // A toast is shown only when connectivity changes and no network is connected.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && !NetWorkUtils.isNetworkConnected(context)) {
                ToastUtils.getInsctance().show(context, getString(R.string.webrtc_network_unavaiable_hint));
            }
        }
    }
}
