/*
 * Plays one video full screen in portrait with the IJK player: either a chat attachment, found by
 * its index in ChatConstant.Datas, or the robot guide video when guideType is "guide". initData
 * reads the intent extras, wires the player listeners and starts playback. In guide mode it also
 * arms a timer whose message, like the error dialog's button, is handled by PlayerHandler. A guide
 * video leads to ChattingResolvedActivity by completion, skip or the error dialog, while any other
 * video rewinds when it ends and closes on error. onStop releases or backgrounds the player off
 * the main thread, and onDestroy clears the handler, popup and timer.
 */
package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.player.widget.media.AndroidMediaController;
import com.belnoro.chat.player.widget.media.IjkVideoView;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerActivity extends BaseActivity {

    /**
     * 视频地址
     */
    private String videoPath;
    private IjkVideoView videoView;
    /**
     * Created only for non-guide videos, so the guide plays without playback controls.
     */
    private AndroidMediaController mediaController;
    private ImageView downloadIv;
    /**
     * guide：智能机器人指南
     */
    private String guideType;
    private Button skipButton;
    /**
     * Set to a PlayerHandler in onCreate and set to null in onDestroy; the timeout task checks for
     * null before posting to it.
     */
    private Handler handler;
    /**
     * Pending guide timeout; cancelled by skipping, by message 100 and in onDestroy.
     */
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Session-end dialog opened by message 303, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private int retryCount = 0;
    /**
     * Index into ChatConstant.Datas of the message this video belongs to, or -1 when the video has
     * no chat message, as for the guide.
     */
    private int position;
    private LinearLayout rootLayout;

    /**
     * Spinner shown from start-up until the player reports prepared or an error.
     */
    private PopupWindow loadingPopup;
    /**
     * 手动关闭请求
     */
    private boolean exitRequested;
    /**
     * True from onPrepared until the next error, completion or onDestroy.
     */
    boolean prepared = false;

    /**
     * NEW_TASK is added only for a non-Activity context, which Android needs to start an activity
     * outside an existing task. Pass -1 as position when the video is not tied to a chat message.
     */
    public static void start(Context context, String videoPath, String guideType, int position) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("guide", guideType);
        intent.putExtra("position", position);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_player;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Native libraries are loaded before any player work below; native_profileBegin is paired
        // with native_profileEnd in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        toolbarRoot.setVisibility(View.GONE);
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("path");
        position = intent.getIntExtra("position", -1);
        guideType = intent.getStringExtra("guide");
        downloadIv = findViewById(R.id.chat_play_video_download_iv);
        videoView = findViewById(R.id.player_ijk_vv);
        skipButton = findViewById(R.id.play_skip_video_btn);
        rootLayout = findViewById(R.id.chat_play_video_root);
        // The download icon is hidden once the message is receiving or received, and always when
        // position is -1. It stays visible only for a message that has not started receiving.
        if (position != -1) {
            if (ChatConstant.Datas.size() > position) {
                ChatMessage message = ChatConstant.Datas.get(position);
                if (message.msgState == MsgState.RECEIVER_ING || message.msgState == MsgState.RECEIVER_SUCCESS) {
                    downloadIv.setVisibility(View.GONE);
                }
            }
        } else {
            downloadIv.setVisibility(View.GONE);
        }

        View loadView = LayoutInflater.from(this).inflate(R.layout.chat_load_progress_layout, null);

        // Guide mode shows the skip button. For a logged-in user it also caches first_use_robot as
        // "true" and reports one robot use; skipping later writes "false".
        if (AppUtil.isEqual(guideType, "guide")) {
            skipButton.setVisibility(View.VISIBLE);
            if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
                SPUtils.putString(App.mUser.its + "first_use_robot", "true");
                GlobalManager.getInstance().postRobotUsage(App.mUser.its, 1);
            }
        } else {
            mediaController = new AndroidMediaController(this, false);
            videoView.setMediaController(mediaController);
        }
        // Remote http addresses go through a Uri, and local files through a plain path.
        if (ChatUtil.isHttpUrl(videoPath)) {
            videoView.setVideoURI(Uri.parse(videoPath));
        } else {
            videoView.setVideoPath(videoPath);
        }

        loadingPopup = new PopupWindow();
        loadingPopup.setContentView(loadView);
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setTouchable(false);
        loadingPopup.setWidth(DisplayUtil.dip2px(this, 100));
        loadingPopup.setHeight(DisplayUtil.dip2px(this, 120));
        // Posted so the popup is shown only after rootLayout is attached to a window, which
        // showAtLocation needs.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                loadingPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                loadingPopup.dismiss();
            }
        });

        // On failure the player is suspended and a dialog with a single button is shown. For the
        // guide that button sends 100, which leaves for the chat the same way skipping does; any
        // other video just closes this screen.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                prepared = false;
                loadingPopup.dismiss();
                videoView.suspend();
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                builder.setTitle(getResources().getString(R.string.chat_play_dialog_hit));
                // Paths ending in .wmv or .avi get the not-supported text with the path filled in;
                // any other failure gets the general error text.
                builder.setMessage(videoPath.endsWith(".wmv") || videoPath.endsWith(".avi") ?
                        String.format(getResources().getString(R.string.chat_play_dialog_not_suport_hint),
                                videoPath) : getResources().getString(R.string.chat_play_error_hint));
                builder.setPositiveButton(getResources().getString(R.string.chat_play_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (AppUtil.isEqual(guideType, "guide")) {
                            handler.sendEmptyMessage(100);
                        } else {
                            finish();
                        }
                    }
                });
                builder.create().show();
                // Returning true reports the error as handled by this listener.
                return true;
            }
        });
        //视频播放完的响应事件
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                prepared = false;
                // The guide leaves for the chat when it ends. Other videos seek back to 0 and stay
                // on this screen.
                if (AppUtil.isEqual(guideType, "guide")) {
                    ChattingResolvedActivity.startChat(PlayerActivity.this, "");
                    finish();
                } else {
                    videoView.seekTo(0);
                }

            }
        });

        // Playback is started at once; the loading popup covers the wait until onPrepared.
        videoView.start();

        downloadIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatConstant.Datas.size() > position) {
                    ChatMessage message = ChatConstant.Datas.get(position);
                    // Only a message in RECEIVER_NORMAL starts a download. Because it is marked
                    // RECEIVER_ING first, a second tap finds another state and does nothing.
                    if (message.msgState == MsgState.RECEIVER_NORMAL) {
                        message.msgState = MsgState.RECEIVER_ING;
                        ChatConstant.Datas.set(position, message);
                        GlobalManager.getInstance().download(message);
                    }
                }
            }
        });
        // Only the guide arms a timeout. Its delay is the sum of the two tip constants in
        // milliseconds. The task runs on the timer pool, so it posts 303 to the handler rather
        // than showing the dialog itself.
        if (AppUtil.isEqual(guideType, "guide")) {
            //超时后弹出提示框
            timeoutFuture = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtil.checkNull(handler))
                        handler.sendEmptyMessage(303);
                }
            }, Constant.TIPS_TIME_THREE_MINUTES + Constant.TIPS_TIME_FOURE_MINUTES, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onBackPressed() {
        // exitRequested makes onStop release the player fully instead of sending it to the
        // background. In guide mode, GlobalManager is also disconnected before closing.
        exitRequested = true;
        if (AppUtil.isEqual(guideType, "guide"))
            GlobalManager.getInstance().disConnect();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The handler receives 303 from the guide timer and 100 from the error dialog.
        handler = new PlayerHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prepared = false;
        // Queued 303 or 100 messages are dropped here. Setting the handler to null means a timeout
        // that fires afterwards sends nothing.
        handler.removeCallbacksAndMessages(null);
        if (loadingPopup.isShowing())
            loadingPopup.dismiss();
        handler = null;
        // Only guide mode arms the timer and opens the session-end dialog, so only it has them to
        // cancel and dismiss.
        if (AppUtil.isEqual(guideType, "guide")) {
            if (!AppUtil.checkNull(timeoutFuture))
                timeoutFuture.cancel(true);
            ChatDialogHelper.getInstance().dismissDialog(dialog);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown runs on the disk IO pool rather than the main thread. The player is released
        // fully when back was pressed or background play is off; otherwise it keeps playing in the
        // background.
        PoolThreads.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (exitRequested || !videoView.isBackgroundPlayEnabled()) {
                    videoView.stopPlayback();
                    videoView.release(true);
                    videoView.stopBackgroundPlay();
                } else {
                    videoView.enterBackground();
                }
                IjkMediaPlayer.native_profileEnd();
            }
        });
    }

    /**
     * Cancels the guide timeout, caches first_use_robot as "false", reports one robot use, then
     * opens the chat and closes. Message 100 repeats these same steps.
     */
    public void skipRobotVideo(View view) {
        if (AppUtil.isEqual(guideType, "guide") && !AppUtil.checkNull(timeoutFuture)) {
            timeoutFuture.cancel(true);
        }
        SPUtils.putString(App.mUser.its + "first_use_robot", "false");
        GlobalManager.getInstance().postRobotUsage(App.mUser.its, 1);
        ChattingResolvedActivity.startChat(this, "");
        finish();
    }

    /**
     * Handles 303 by showing the session-end dialog, whose button closes this screen, and 100 by
     * leaving the guide for the chat. A message is ignored once the referenced activity is gone.
     */
    class PlayerHandler extends Handler {
        WeakReference<PlayerActivity> activityRef;

        public PlayerHandler(PlayerActivity activity) {
            activityRef = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (AppUtil.checkNull(activityRef))
                return;
            PlayerActivity activity = activityRef.get();
            if (AppUtil.checkNull(activity))
                return;
            if (msg.what == 303) {
                dialog = ChatDialogHelper.getInstance().showEndSessionDialog(PlayerActivity.this, new ChatDialogHelper.SessionEndListener() {
                    @Override
                    public void onEndSession() {
                        ChatDialogHelper.getInstance().dismissDialog(dialog);
                        finish();
                    }
                });
            }
            if (msg.what == 100) {
                if (AppUtil.isEqual(guideType, "guide") && !AppUtil.checkNull(timeoutFuture)) {
                    timeoutFuture.cancel(true);
                }
                SPUtils.putString(App.mUser.its + "first_use_robot", "false");
                GlobalManager.getInstance().postRobotUsage(App.mUser.its, 1);
                ChattingResolvedActivity.startChat(PlayerActivity.this, "");
                finish();
            }
        }
    }
}
