/*
 * Runs one video call on top of the SDLActivity kit. bindActivity registers a call-event listener
 * and a frame listener with SDLActivity and stores the activity. After that, joinConference,
 * addRenderView, registerUser, leaveCall and removeRemoteView run on the main thread: directly if
 * already there, otherwise posted to the main executor. Each then hands off to an abstract hook
 * that a subclass implements. Server messages reach handleServerMessage on the main thread the
 * same way. A frame is drawn through renderFrame when its peer has a view in the static
 * frameSource registry, and is reported through addAgentEvent when it does not.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.RenderViewRegistry;
import com.lc.webrtcsdk.define.VideoRenderView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseVideoCall {

    /**
     * Sent as chatroom in the ChangeLayout and ChangeSpeaker messages; stays null until a subclass
     * assigns it when a call starts.
     */
    protected String roomId;
    /**
     * Defaults to video until a subclass overwrites it when a call starts.
     */
    protected String mediaType = "video";
    /**
     * Seconds counter that a subclass advances for its call timer.
     */
    protected int elapsedSeconds;


    /**
     * Static, so it holds one call state for the whole process; frames that arrive while it is
     * false are dropped, and VideoWindowService reads and clears it too.
     */
    public static boolean videoActive ;
    /**
     * Static map from peer id to render view, shared by all instances; a subclass creates it
     * lazily when a call starts, and releaseFrameSource empties it.
     */
    static RenderViewRegistry frameSource;

    /**
     * Every SDL call event reaches handleServerMessage on the main thread; it runs inline when
     * already on the main thread, so events raised there are handled in order, and is posted
     * otherwise.
     */
    private SDLActivity.CallEventListener callEventListener = new SDLActivity.CallEventListener() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void onMessage(final String sdlEvent) {
            if (AppUtil.isMainThread()) {
                handleServerMessage(sdlEvent);
            } else {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        handleServerMessage(sdlEvent);
                    }
                });
            }

        }
    };

    /**
     * Built in the constructor, but SDLActivity only receives it when bindActivity runs.
     */
    SDLActivity.VideoFrameListener frameListener;


    /**
     * Written on the calling thread before shareScreen's main-thread task runs; volatile, so other
     * threads see the latest request at once.
     */
    public static volatile boolean sharingStopped;

    /**
     * The subclass uses this flag to limit poor-network notices to one until the network recovers;
     * it starts true.
     */
    boolean windowOpen = true;

    Activity activity;

    public BaseVideoCall() {
        // Only the Bitmap overload of onFrame does any work; the byte-array overload is left
        // empty.
        frameListener = new SDLActivity.VideoFrameListener() {

            @Override
            public void onFrame(final String peer, final Bitmap bitmapPixels, final boolean isMirrored, final boolean isRGBA, final int rotateDegree) {
                if (!videoActive){//未在通话中时忽略回来的数据
                    return;
                }


                Log.e("WebRtc", "peer:" + peer);
                if (frameSource.containsView(peer)) {//若已经绑定, 直接显示, 否则先通知agent

                    renderFrame(peer, bitmapPixels, isMirrored, isRGBA, rotateDegree);

                } else {

                    // addAgentEvent runs on the main executor, not on the thread that delivered
                    // the frame. A peer with no registered view posts it once for every frame it
                    // sends.
                    PoolThreads.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            addAgentEvent(peer);
                        }
                    });

                }
            }

            @Override
            public void onFrame(String peer, byte[] frameData, int width, int height, boolean isMirrored, boolean isRGBA, int rotateDegree) {

            }
        };

    }


    /**
     * Call this before joinConference or registerUser. It installs both listeners, and the stored
     * activity is what registerUser passes on; the subclass's startVideo returns early while it is
     * null.
     */
    public void bindActivity(Activity activity) {

        SDLActivity.SetCallEventListener(callEventListener);
        SDLActivity.SetVideoFrameListener(frameListener);
        this.activity = activity;


    }


    abstract void startVideo(String mediaType, String roomId,Activity activity);

    /**
     * On a worker thread this only queues startVideo, so the call may not have started when this
     * method returns.
     */
    public void joinConference(final String mediaType, final String roomId, final Activity activity) {
        if (AppUtil.isMainThread()) {
            startVideo(mediaType, roomId,activity);
        } else {

            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    startVideo(mediaType, roomId,activity);
                }
            });
        }
    }

    abstract void attachRenderView(final String peer, final VideoRenderView surface);

    /**
     * Same thread hop as joinConference: the view is bound inline on the main thread and posted
     * from any other thread.
     */
    public void addRenderView(final String peer, final VideoRenderView surface) {

        if (AppUtil.isMainThread()) {
            attachRenderView(peer, surface);
        } else {

            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    attachRenderView(peer, surface);
                }
            });
        }
    }

    abstract void renderFrame(String peer, Bitmap bitmapPixels,boolean isMirrored, boolean isRGBA, int rotateDegree);

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Unlike the speaker and camera methods, this calls SDLActivity on the caller's thread.
     */
    public void muteMicrophone(final int mode) {
        SDLActivity.MuteMicphone(mode);
    }

    /**
     * Always posted to the main executor, even from the main thread, so the change takes effect
     * after this method returns.
     */
    public void muteSpeaker(final boolean enable) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SDLActivity.MuteSpeaker(enable);
            }
        });
    }

    public void muteCamera(final int mode) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SDLActivity.MuteCamera(mode);
            }
        });
    }

    /**
     * sharingStopped changes at once on the calling thread, while the native start or stop follows
     * later on the main thread. Starting a share sets micMuted to false and stopping sets it to
     * true, and that value is then pushed to VideoManager.
     */
    public void shareScreen(final boolean start) {
        sharingStopped = !start;
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    VideoWindowService.VideoState.micMuted = false;
                    SDLActivity.StartSharing();
                } else {
                    VideoWindowService.VideoState.micMuted = true;
                    SDLActivity.StopSharing();
                }
                VideoManager.getInstance().muteMicphone(VideoWindowService.VideoState.micMuted);
            }
        });

    }

    public void switchCamera() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                    SDLActivity.SwitchCamera();
                }
        });

    }


    /**
     * Leaves the conference and then destroys the kit; videoActive and frameSource are left as
     * they are.
     */
    public void endSession() {
        SDLActivity.LeaveConference();

        Logger.getInstance().info(BaseVideoCall.class, "SDLActivity.destroyXChatKit()");
        SDLActivity.destroyXChatKit();

    }


    abstract void registerClient(Activity activity, User user);

    abstract void handleServerMessage(String sdlEvent);

    abstract void addAgentEvent(final String peer);

    /**
     * If a put fails, the JSONException is only printed, and the message is still sent with
     * whatever fields were already set.
     */
    public void sendChangeLayout() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msgtype", "ChangeLayout");
            msg.put("chatroom", roomId);
            msg.put("fromuser", App.mUser.fromuser);
            msg.put("content", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDLActivity.SendMsg2Agent(msg.toString());

    }

    /**
     * The message is logged before it is sent to the agent.
     */
    public void sendChangeSpeaker() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msgtype", "ChangeSpeaker");
            msg.put("chatroom", roomId);
            //客户端指定共享视频用户, 使用用户自身的id即可.
            msg.put("fromuser", App.mUser.fromuser);
                        msg.put("touser", App.mUser.fromuser);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.getInstance().info(BaseVideoCall.class, "SendMessageChangeSpeaker:" + msg.toString());

        SDLActivity.SendMsg2Agent(msg.toString());

    }

    /**
     * The subclass's leaveConference runs on the main thread, with the same inline-or-post rule as
     * the other entry points.
     */
    public void leaveCall() {
        if (AppUtil.isMainThread()) {
            leaveConference();
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    leaveConference();
                }
            });

        }
    }

    /**
     * Unbinds the peer's view on the main thread; a frame from that peer that arrives later will
     * trigger addAgentEvent again.
     */
    public void removeRemoteView(final String peer) {

        if (AppUtil.isMainThread()) {
            closeRemoteView(peer);
        } else {

            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    closeRemoteView(peer);
                }
            });
        }
    }

    /**
     * Empties the shared registry but keeps the object, so the next call start reuses the same
     * instance; does nothing while the registry has not been created.
     */
    public void releaseFrameSource() {
         if (frameSource != null){
             frameSource.clearViews();
         }
     }

    /*
     * 内部主动leave conference.
     * */
    abstract void leaveConference();
    /*
     * 关闭指定的peer 绑定的view
     * */
    abstract void closeRemoteView(String peer);

    /**
     * Uses the activity stored by bindActivity and the global App.mUser, so both must be set
     * first.
     */
    public void registerUser() {
        if (AppUtil.isMainThread()) {
            registerClient(activity, App.mUser);
        } else {

            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    registerClient(activity, App.mUser);
                }
            });
        }
    }


}
