/*
 * Plays one video URL through a MediaPlayer that draws onto a TextureView added to the host
 * layout, with a control bar, seek bar, mute and full-screen switching. prepareVideo starts
 * LoadThread, which resets the player and prepares the source asynchronously. PreparedListener
 * then starts playback and launches ProgressThread, which posts the position each second to the
 * main-thread handler that moves the seek bar. HideControlsTask hides the bar three seconds after
 * it is shown, and ErrorListener flags an error so the next play tap reloads the URL. setVideoSize
 * must run before full screen, since it records the screen size used there.
 */
package com.brilalix.com.marketreview;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.marketreview.detail.VideoHost;
import com.brilalix.com.marketreview.helper.TextureHelper;
import com.brilalix.com.utils.DeviceUtils;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.belnoro.chat.ChatSDKManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayer implements TextureView.SurfaceTextureListener, View.OnClickListener {
    private final String TAG = VideoPlayer.class.getSimpleName();
    private RelativeLayout playerContainer;
    private RelativeLayout toolBar;
    private TextView startTimeView;
    private TextView endTimeView;
    private ImageView controlButton;
    private ImageView playPauseButton;
    private ImageView fullScreenButton;
    private SeekBar seekBar;
    private RelativeLayout coverLayout;
    private FrameLayout videoContainer;
    private ImageView volumeButton;
    private LinearLayout controlLayout;
    private TextView warningTip;
    private LinearLayout contentLayout;
    private ProgressBar loadingBar;
    private TextView retryButton;
    private String videoUrl = "";
    private TextureView textureView;
    /**
     * Mute state toggled by the volume button; true means channel volumes of 1.
     */
    private boolean volumeOn = true;
    private boolean fullScreen = false;
    /**
     * True while the control bar is shown; the hide-timer thread reads it to decide whether to
     * hide the bar.
     */
    private boolean controlsVisible = false;
    private MediaPlayer mediaPlayer;
    private LoadThread loadThread;
    /**
     * Captured in setVideoSize and read by enterFullScreen; both stay zero until setVideoSize is
     * called.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Inline, non-full-screen player height, restored by exitFullScreen.
     */
    private int videoHeight;
    private Thread hideThread;
    private ProgressThread progressThread;
    /**
     * Static, so the last reported position is shared by every VideoPlayer instance and carries
     * over from one player to the next.
     */
    private static int lastPosition;
    /**
     * Set by ErrorListener and cleared by a successful prepare; togglePlayback uses it to choose
     * between reloading and play/pause.
     */
    private boolean errorOccurred = false;
    private VideoHost host;
    /**
     * Created without a looper argument, so it runs on the thread that constructs the player.
     * Message 99 carries a position in milliseconds in arg1, sent by ProgressThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                updateProgress(msg.arg1);
            }
        }
    };


    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                }
            }
        }
    };

    /**
     * Order matters: bindViews creates the TextureView that bindListeners attaches to, and
     * initPlayer calls resetProgress, which needs the bound text views and seek bar.
     */
    public VideoPlayer(VideoHost host, String videoUrl, View view, String videoId) {
        this.host = host;
        this.videoUrl = videoUrl;
        bindViews(view);
        initPlayer();
        bindListeners();
    }

    /**
     * A repeated position is read as stalled playback, so the loading spinner is shown and the
     * play/pause button hidden. A new position hides the spinner, moves the seek bar and updates
     * the elapsed time, e.g. 65000 shows "01:05".
     */
    private void updateProgress(int position) {
        if (lastPosition != position) {
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
            lastPosition = position;
            seekBar.setProgress(position);
            startTimeView.setText(formatTime(position));
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            if (loadingBar.getVisibility() == View.VISIBLE) {
                playPauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 找控件ID
     */
    private void bindViews(View rootView) {
        playerContainer = (RelativeLayout) rootView.findViewById(R.id.rlVideoPlayer);
        playPauseButton = (ImageView) rootView.findViewById(R.id.ivPlayOrPause);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.lltControl);
        controlButton = (ImageView) rootView.findViewById(R.id.ivControl);
        startTimeView = (TextView) rootView.findViewById(R.id.tvStartTime);
        endTimeView = (TextView) rootView.findViewById(R.id.tvEndTime);
        volumeButton = (ImageView) rootView.findViewById(R.id.ivVolume);
        fullScreenButton = (ImageView) rootView.findViewById(R.id.ivFullScreen);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);

        videoContainer = (FrameLayout) rootView.findViewById(R.id.flVideo);
        toolBar = (RelativeLayout) rootView.findViewById(R.id.rlToolBar);
        warningTip = (TextView) rootView.findViewById(R.id.tvWarningTip);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.lltContent);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        coverLayout = (RelativeLayout) rootView.findViewById(R.id.rltVideoCover);
        retryButton = (TextView) rootView.findViewById(R.id.tvRetry);
        // The TextureView is created in code rather than taken from the layout; it is the surface
        // source handed to the player in onSurfaceTextureAvailable.
        textureView = new TextureView(host.getContext());
        videoContainer.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 格式化进度条时间
     */
    private String formatTime(int time) {
        // Formats milliseconds as minutes and seconds in GMT, so no local time-zone offset is
        // added; e.g. 125000 gives "02:05".
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return sdf.format(time);
    }

    /**
     * player变量实例化 初始化进度条
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // Sets the stream type on the new player before any data source is given.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        resetProgress();
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        playPauseButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        volumeButton.setOnClickListener(this);
        playerContainer.setOnClickListener(this);
        warningTip.setOnClickListener(this);
        // Nothing can be drawn until this listener receives the texture, because
        // onSurfaceTextureAvailable is where the player gets its Surface.
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * 注册网络监听receiver
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        // 注册网络变化监听
        host.getMainActivity().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * 显示控制bar
     */
    private void showControls() {
        controlsVisible = true;
        controlLayout.setVisibility(View.VISIBLE);
        // The large play/pause button stays hidden while the loading spinner is visible, so only
        // one of them shows.
        playPauseButton.setVisibility(loadingBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        // Icons reflect the current state: pause icons while playing, play icons otherwise.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.mipmap.video_pause);
            controlButton.setImageResource(R.mipmap.video_pause_small);
        } else {
            playPauseButton.setImageResource(R.mipmap.video_play);
            controlButton.setImageResource(R.mipmap.video_play_small);
        }
        // Slides the bar back to its resting place, then restarts the three-second auto-hide
        // countdown.
        controlLayout.animate().setDuration(300).translationY(0);
        startHideTimer();
    }

    /**
     * 隐藏控制bar
     */
    private void hideControls() {
        // Can run on the hide-timer thread, so fields are updated on the caller's thread while
        // view changes are posted to the UI thread. Interrupting the progress thread only cuts its
        // current sleep short (see ProgressThread); the reference is dropped either way.
        if (null != progressThread) {
            progressThread.interrupt();
        }
        progressThread = null;
        controlsVisible = false;
        host.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setVisibility(View.INVISIBLE);
                // Moves the bar down by its own height, out of view.
                controlLayout.animate().setDuration(300).translationY(controlLayout.getHeight());
            }
        });
        if (null != hideThread && hideThread.isAlive()) {
            hideThread.interrupt();
            hideThread = null;
        }
    }

    /**
     * 更新播放进度
     */
    private void startProgressUpdates() {
        // Replaces any previous progress thread with a fresh one; play calls this on every start,
        // so updates resume after a pause has ended the old loop.
        if (null != progressThread) {
            progressThread.interrupt();
        }
        progressThread = null;
        progressThread = new ProgressThread();
        progressThread.start();
    }

    /**
     * 全屏
     */
    private void enterFullScreen() {
        // Repeated calls do nothing while already in full screen.
        if (!fullScreen) {
            ChatSDKManager.hide();
            fullScreen = true;
            toolBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            warningTip.setVisibility(View.GONE);
            coverLayout.setVisibility(View.GONE);
            fullScreenButton.setImageResource(R.mipmap.video_exit_full_screen);
            host.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            LayoutParams playerParams = (LayoutParams) playerContainer.getLayoutParams();
            // Takes the long and short screen sides whatever orientation was recorded in
            // setVideoSize, then removes the status bar height from the short side.
            int width = screenWidth < screenHeight ? screenHeight : screenWidth;
            int height = screenWidth < screenHeight ? screenWidth : screenHeight;
            height -= DisplayUtils.getStatusBarHeight(host.getActivity());

            playerParams.width = LayoutParams.MATCH_PARENT;
            playerParams.height = height;
            playerContainer.setLayoutParams(playerParams);
            int newWidth, newHeight, gravity;
            // Fits the video into the landscape area, keeping host.getVideoScale as width over
            // height. With an area of 1920x1020 and a scale of 1.78, the width is 1815, which
            // fits, so the height stays 1020 and the video is centered horizontally. With a scale
            // of 2.0, the width of 2040 exceeds 1920, so the video becomes 1920x960 and is
            // centered vertically.
            newWidth = (int) (height * host.getVideoScale());
            if (newWidth > width) {
                newWidth = width;
                newHeight = (int) (width / host.getVideoScale());
                gravity = RelativeLayout.CENTER_VERTICAL;
            } else {
                newHeight = height;
                gravity = RelativeLayout.CENTER_HORIZONTAL;
            }
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
            videoParams.addRule(gravity, playerContainer.getId());
            videoContainer.setLayoutParams(videoParams);
        }
    }

    /**
     * 延时隐藏控制bar
     */
    private void startHideTimer() {
        // Cancels any running countdown so each call starts a full three seconds again.
        if (null != hideThread && hideThread.isAlive()) {
            hideThread.interrupt();
            hideThread = null;
        }
        hideThread = new Thread(new HideControlsTask());
        hideThread.start();
    }

    /**
     * 切换暂停/播放
     */
    public void togglePlayback() {
        // Does nothing once the player has been released, or dropped after an
        // IllegalStateException in ProgressThread.
        if (null == mediaPlayer) {
            return;
        }
        // After an error, the source is prepared again from videoUrl instead of resumed; the
        // spinner shown by prepareVideo takes the place of the hidden button.
        if (errorOccurred) {
            playPauseButton.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.GONE);
            prepareVideo(videoUrl);
        } else {
            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setVisibility(View.GONE);
            }
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * 调整播放器尺寸
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Records the screen size for enterFullScreen and lays out the inline player full width at
        // the given height. The video container's existing params must be RelativeLayout params
        // for the cast to succeed.
        screenWidth = DisplayUtils.getScreenWidth(host.getActivity());
        screenHeight = DisplayUtils.getScreenHeight(host.getActivity());

        this.videoHeight = videoHeight;
        LayoutParams playerParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.videoHeight);
        playerContainer.setLayoutParams(playerParams);

        LayoutParams videoParams = (LayoutParams) videoContainer.getLayoutParams();
        videoParams.width = LayoutParams.MATCH_PARENT;
        videoParams.height = videoHeight;
        videoContainer.setLayoutParams(videoParams);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 准备播放
     */
    public void prepareVideo(String videoPath) {
        // Interrupting the old LoadThread does not undo calls it already made on the shared
        // player; the new thread resets the player before setting its source.
        if (null != loadThread) {
            loadThread.interrupt();
            loadThread = null;
        }
        loadThread = new LoadThread(videoPath);
        loadThread.start();
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * 暂停操作
     */
    public void pause() {
        // Hides the spinner so a pause during buffering does not leave it showing.
        if (loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.mipmap.video_play);
        controlButton.setImageResource(R.mipmap.video_play_small);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * 播放操作
     */
    public void play() {
        // Restarts the progress thread, because the previous loop ends as soon as the player stops
        // playing.
        mediaPlayer.start();
        startProgressUpdates();
        playPauseButton.setImageResource(R.mipmap.video_pause);
        controlButton.setImageResource(R.mipmap.video_pause_small);
    }

    /**
     * 重置进度
     */
    public void resetProgress() {
        startTimeView.setText("00:00");
        endTimeView.setText("00:00");
        seekBar.setProgress(0);
    }

    /**
     * 退出全屏
     */
    public void exitFullScreen() {
        // Tablets get their free orientation back, while phones are locked to portrait. Both
        // containers return to full width at the height recorded by setVideoSize.
        if (fullScreen) {
            ChatSDKManager.show();
            fullScreen = false;
            toolBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            warningTip.setVisibility(View.VISIBLE);
            fullScreenButton.setImageResource(R.mipmap.video_full_screen);
            if (DeviceUtils.isTablet(host.getMainActivity())) {
                host.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                host.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, videoHeight);
            playerContainer.setLayoutParams(playerParams);

            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, videoHeight);
            videoContainer.setLayoutParams(videoParams);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // reset returns the player to its idle state, so it needs a new source through
        // prepareVideo before it can play again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (null != progressThread) {
            progressThread.interrupt();
            progressThread = null;
        }
        if (null != hideThread && hideThread.isAlive()) {
            hideThread.interrupt();
            hideThread = null;
        }
    }

    /**
     * 释放播放器并关闭所有线程
     */
    public void release() {
        // The player is released and nulled first, so later calls that check for null skip it.
        // Then the texture is released, the threads are interrupted, pending position messages are
        // removed and the handler is dropped. Any exception during this teardown is ignored.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            TextureHelper.releaseTexture(textureView.getSurfaceTexture());
            if (null != progressThread) {
                progressThread.interrupt();
                progressThread = null;
            }
            if (null != hideThread) {
                if (hideThread.isAlive()) {
                    hideThread.interrupt();
                    hideThread = null;
                }
            }
            if (handler != null) {
                handler.removeMessages(99);
                handler = null;
            }
        } catch (Exception e) {
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void onClick(View v) {
        // Every click on any registered view first posts the session-refresh event.
        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
        switch (v.getId()) {
            // Mute sets both channels to 0; unmute sets them back to 1.
            case R.id.ivVolume:
                if (volumeOn) {
                    mediaPlayer.setVolume(0, 0);
                    volumeButton.setImageResource(R.mipmap.video_no_sound);
                    volumeOn = false;
                } else {
                    mediaPlayer.setVolume(1, 1);
                    volumeButton.setImageResource(R.mipmap.video_normal_volume);
                    volumeOn = true;
                }
                break;
            case R.id.ivControl:
            case R.id.ivPlayOrPause:
                togglePlayback();
                break;
            case R.id.ivFullScreen:
                if (fullScreen) {
                    exitFullScreen();
                } else {
                    enterFullScreen();
                }
                break;
            // Tapping the video area toggles the control bar.
            case R.id.rlVideoPlayer:
                if (!controlsVisible) {
                    showControls();
                } else {
                    hideControls();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Hands the texture to the player as its output surface each time the TextureView gets a
        // new texture.
        mediaPlayer.setSurface(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the framework release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * The constructor overwrites the outer videoUrl, so the path given to prepareVideo also
     * becomes the URL that a retry in togglePlayback reloads.
     */
    class LoadThread extends Thread {
        private LoadThread(String videoUrl) {
            VideoPlayer.this.videoUrl = videoUrl;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void run() {
            super.run();
            try {
                // reset brings the player to its idle state, so setDataSource is allowed even if a
                // source was already loaded or playing. prepareAsync returns at once, and
                // preparation finishes later through the player callbacks.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(VideoPlayer.this.videoUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new PreparedListener());
                mediaPlayer.setOnErrorListener(new ErrorListener());
            } catch (Exception e) {
            }
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer player) {
            // Starts playback as soon as the source is ready, then fills in the time labels and
            // sizes the seek bar in milliseconds; e.g. a duration of 95000 gives a max of 95000
            // and the end label "01:35".
            if (null != player) {
                player.start();
                errorOccurred = false;
                startTimeView.setText(formatTime(player.getCurrentPosition()));
                endTimeView.setText(formatTime(player.getDuration()));
                seekBar.setMax(player.getDuration());
                seekBar.setProgress(player.getCurrentPosition());
                // An end label of "00:00", meaning a duration under one second, keeps the spinner
                // visible; otherwise the spinner and the controls are hidden.
                if ("00:00".equals(endTimeView.getText().toString())) {
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    hideControls();
                }
                Logger.debug("fragment...", host.getVideoScale() + "");
                startProgressUpdates();
            }
        }

    }

    class HideControlsTask implements Runnable {

        @Override
        public void run() {
            try {
                // An interrupt is caught and ends the three-second wait early; the bar is then
                // hidden if it is still marked visible.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            if (controlsVisible) {
                hideControls();
            }
        }
    }

    class ProgressThread extends Thread {

        @Override
        public void run() {
            try {
                // Runs only while the player exists and is playing, so pausing or stopping ends
                // the loop. An interrupt during the sleep is caught and only shortens that wait.
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Reports the position one second ahead of the player, e.g. 4200 ms is sent as
                    // 5200 and shown as "00:05".
                    int position = mediaPlayer.getCurrentPosition() + 1000;
                    Message msg = new Message();
                    msg.what = 99;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            } catch (IllegalStateException e) {
                // If the player is queried in an illegal state, the reference is dropped, after
                // which togglePlayback does nothing.
                mediaPlayer = null;
            }
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Shows the play button and the retry label, flags the error for togglePlayback, then
            // stops and resets the player. Returning false means MediaPlayer also calls its
            // completion listener.
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.mipmap.video_play);
            retryButton.setVisibility(View.VISIBLE);
            errorOccurred = true;
            stop();
            return false;
        }
    }

    private void onNetworkChanged() {
        ConnectivityManager conn = (ConnectivityManager) host.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        // 无网络时也暂停播放
        boolean shouldPause = true;
        boolean isAvailable = info != null && info.isAvailable();
        if (isAvailable) {
            int type = info.getType();
            String name = info.getTypeName();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    shouldPause = mediaPlayer != null && mediaPlayer.isPlaying();
                    break;
                default:
                    shouldPause = false;
                    break;
            }
        } else {
            loadingBar.setVisibility(View.GONE);
        }
        if (shouldPause) {
            mediaPlayer.pause();
        }
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek the player; the progress that updateProgress sets
            // arrives with fromUser false, so it does not seek the player.
            if (mediaPlayer != null && fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
