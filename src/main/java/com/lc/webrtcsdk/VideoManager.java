/*
 * Gives the app one lazily created facade over a single XChatVideoCall. Control methods such as
 * muting, camera switching, view binding, joining, leaving and screen sharing forward straight to
 * that call object. Event methods fan out to the registered listeners, and all but onServerEvent
 * post that loop to PoolThreads' main executor so listeners run there. init binds an Activity to
 * the call object, and initApp attaches the window service to the Application before its onCreate
 * runs.
 */
package com.lc.webrtcsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.listener.VideoListener;
import com.lc.webrtcsdk.video.BaseVideoCall;
import com.lc.webrtcsdk.video.VideoFrameActivity;
import com.lc.webrtcsdk.video.VideoWindowService;
import com.lc.webrtcsdk.video.XChatVideoCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoManager {
    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static VideoManager INSTANCE = null;
    /**
     * The single call object every control method delegates to; built once in the constructor.
     */
    private final XChatVideoCall mRtcImp;
    /**
     * Copy-on-write, so a listener added or removed on another thread does not disturb a loop that
     * is calling the listeners.
     */
    private final List<VideoEventListener> globalListeners = new CopyOnWriteArrayList<>();
    private boolean isShare = true;

    private VideoManager() {
        mRtcImp = new XChatVideoCall();
    }

    /**
     * The synchronized modifier makes concurrent first calls see one instance instead of racing to
     * build two.
     */
    public static synchronized VideoManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VideoManager();
        }

        return INSTANCE;
    }

    /**
     * Binds the Activity passed to init so the call object can use it.
     */
    private void register(Activity activity) {
        mRtcImp.bindActivity(activity);
    }

    /**
     * 添加音视频监听
     */
    public void addVideoListener(VideoListener listener) {
        // Locking makes the contains check and the add one step, so a listener registered twice is
        // stored once; the parameter type must be assignable to VideoEventListener for the add to
        // compile.
        synchronized (this) {
            if (!globalListeners.contains(listener)) {
                globalListeners.add(listener);
            }
        }
    }

    /**
     * 发送音视频成功事件
     */
    public void addVideoSuccess() {
        // Captures nothing but the list, so listeners read it when the task runs on the main
        // executor, not when this method is called.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0){
                    for (VideoEventListener listener : globalListeners) {
                        listener.onVideoJoinSuccess();
                    }
                }
            }
        });
    }

    /**
     * 添加协同成员事件
     */
    public void agentAddEvent(final String member) {
        // The member string is captured as final and passed unchanged to each listener's
        // addConference.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.addConference(member);
                    }
                }
            }
        });
    }

    public void agentRemoveEvent(final String member) {
        // Mirrors agentAddEvent, calling removeConference with the same member string.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.removeConference(member);
                    }
                }
            }
        });
    }

    public void agentVideoBackground() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onVideoBackgroound();
                    }
                }
            }
        });
    }

    public void agentVideoForeground() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onVideoForeground();
                    }
                }
            }
        });
    }

    public void agentVideoPoorCall() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onPoorCallQuality();
                    }
                }
            }
        });
    }

    public void agentWindowClose() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onVideoCallEnd();
                    }
                }
            }
        });
    }

    public void agentWindowEnd() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onWindowClosed();
                    }
                }
            }
        });
    }

    public void agentWindowStart() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onVideoCallStart();
                    }
                }
            }
        });
    }

    /**
     * Registers a render view under a name so frames for that name can be drawn into it.
     */
    public void bind(String name, VideoRenderView view) {
        mRtcImp.addRenderView(name, view);
    }

    public void disConnectRtc() {
        mRtcImp.endSession();
    }

    public String getMediaType(){
        return mRtcImp.getMediaType();
    }

    /**
     * 通知监听者会议成员变化
     */
    public void inConferenceMemebersChanges(final String data) {
        // Passes the raw data string to every listener; its format is left to the listeners.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onMemeberChange(data);
                    }
                }
            }
        });
    }

    public void init(User mUser, Activity activity, boolean isDebug) {
        App.IS_DEBUG = isDebug;

        // App.mUser is filled only when AppUtil.checkNull(App.mUser) holds; otherwise the user
        // passed in is ignored.
        if (AppUtil.checkNull(App.mUser)) {
            App.mUser = mUser;
        }

        register(activity);
    }

    public void initApp(Application mApplication) {
        // Attach must come before onCreate so the service already has the Application when it
        // starts.
        VideoWindowService.attachApplication(mApplication);
        VideoWindowService.onCreate();
    }

    public boolean isOnTheLine() {
        // Reads the static flag kept by BaseVideoCall, so every VideoManager caller sees the same
        // call state.
        return BaseVideoCall.videoActive;
    }

    /**
     * 开启扬声器
     */
    public void loudspeaker(boolean enable) {
        mRtcImp.muteSpeaker(enable);
    }

    // 客户端打开/关闭摄像头
    public void muteCamera(boolean mute) {
        // Maps the flag to an int: muteCamera(true) passes 1, muteCamera(false) passes 0.
        mRtcImp.muteCamera(mute ? 1 : 0);
    }

    // 客户端打开/关闭麦克风
    public void muteMicphone(boolean mute) {
        // Same mapping as muteCamera: true becomes 1, false becomes 0.
        mRtcImp.muteMicrophone(mute ? 1 : 0);
    }

    /**
     * Unlike the other event methods, this one calls listeners directly on the caller's thread,
     * not through the main executor.
     */
    public void onServerEvent(String server, String content){
        if (globalListeners.size() > 0) {
            for (VideoEventListener listener : globalListeners) {
                listener.onServerEvent(server, content);
            }
        }
    }

    /**
     * 桌面共享结束
     */
    public void postDesktopEnd() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onDesktopEnd();
                    }
                }
            }
        });
    }

    /**
     * 桌面共享计时提醒
     */
    public void postDesktopTimer() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                if (globalListeners.size() > 0) {
                    for (VideoEventListener listener : globalListeners) {
                        listener.onDesktopTimer();
                    }
                }
            }
        });
    }

    public void registerUser() {
        // registerUser must run on the main thread: it is called directly when already there,
        // otherwise posted to the main executor.
        if (AppUtil.isMainThread()) {
            mRtcImp.registerUser();
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override public void run() {
                    mRtcImp.registerUser();
                }
            });
        }
    }

    /**
     * 移除VideoListener
     */
    public void removeVideoListener(VideoListener listener) {
        synchronized (this) {
            // Uses the same lock as addVideoListener, so a removal cannot interleave with the
            // check-then-add there.
            if (globalListeners != null && globalListeners.contains(listener)) {
                globalListeners.remove(listener);
            }
        }
    }

    public void resetDesktopTimer() {
        // Reopening the window restarts the desktop-sharing timer in the call object.
        mRtcImp.onWindowOpened();
    }

    /***
     * true 桌面共享 | false 共享终端
     */
    public void shareScreen(boolean bool) {
        Logger.getInstance().info(VideoManager.class, "shareScreen:" + bool);

        // Acts only while a call is active and the call object's media type equals "desktop"; in
        // any other state the request is dropped without notice.
        if (isOnTheLine() && AppUtil.isEqual(mRtcImp.getMediaType(), "desktop")) {
            mRtcImp.shareScreen(bool);
            if (bool) {
                // After the share flag is switched, true shows the desktop view and false hides
                // it.
                mRtcImp.showDesktop();
            } else {
                mRtcImp.hideDesktop();
            }
        }
    }

    /**
     * 坐席发起视频通话
     */
    public void startVideoCallWithUI(final Activity host, final String roomId, final String mediaType) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override public void run() {
                // A null host makes the posted task do nothing, so no activity starts and the
                // media type stays unchanged.
                if (null != host) {
                    Intent mIntent = new Intent(host, VideoFrameActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("room", roomId);
                    // The media type is written to App.mUser before the activity starts, so
                    // App.mUser must already be set, for example by init.
                    App.mUser.mediatype = mediaType;
                    host.startActivity(mIntent);
                }
            }
        });
    }

    /**
     * Joins the conference through the call object without opening VideoFrameActivity.
     */
    public void startVideoCallWithoutUi(String mConventionId, String name, Activity activity) {
        mRtcImp.joinConference(name, mConventionId, activity);
    }

    public void startVideoFrameActivity(Context context) {
        Intent mIntent = new Intent(context, VideoFrameActivity.class);

        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as a service or the Application.
        if (!(context instanceof Activity)) {
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(mIntent);
    }

    /**
     * 停止定时器
     */
    public void stopDesktopTimer() {
        mRtcImp.cancelDesktopTask();
    }

    public void stopVideoCall() {
        mRtcImp.leaveCall();
    }

    // 摄像头切换
    public void switchCamera() {
        mRtcImp.switchCamera();
    }

    // 切换画面
    public void switchVideo(String user1, String user2) {
        // The two user names are handed to the call object, which decides how the displayed
        // streams are swapped.
        mRtcImp.setRemoteName(user1, user2);
    }

    public void unBindAll() {
        mRtcImp.releaseFrameSource();
    }

    public void unbind(String name) {
        mRtcImp.removeRemoteView(name);
    }

    /**
     * Each method is called by one dispatch method of this manager, for example onDesktopTimer by
     * postDesktopTimer.
     */
    public interface VideoEventListener {
        void addConference(String member);
        void onPoorCallQuality();
        void onVideoCallStart();
        void onVideoCallEnd();
        void onWindowClosed();
        void onVideoForeground();
        void onVideoBackgroound();
        void onDesktopTimer();
        void onDesktopEnd();
        void onServerEvent(String server, String content);
        void onMemeberChange(String data);
        void onVideoJoinSuccess();
        void removeConference(String member);
    }
}
