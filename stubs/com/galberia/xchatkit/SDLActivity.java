/*
 * Stand-in for the Java side of the native media engine (the xchatkit RTC engine), which no
 * registry serves. It keeps the engine calls and fields the project's code uses and does their work
 * in plain Java: signalling through the WebSocket that WebSocketThread keeps open (address "mgw" of
 * the engine settings), one CallSession per peer whose SDP offer or answer SdpSendTask sends, a
 * stand-in camera and screen capturer whose frames go to the local frame listener and, as JPEG in
 * "MediaFrame" messages, to the connected peers; frames from peers are decoded and handed to the
 * frame listeners. No audio is captured or played.
 */
package com.galberia.xchatkit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.util.Base64;
import android.view.View;

import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SDLActivity {
    public static final String TAG = "WebRTC";

    public static volatile SDLActivity instance;
    public static volatile CallSession activeCall;
    public static volatile JSONObject pendingData;
    public static volatile CallEventListener callListener;
    public static volatile JSONObject userData;
    public static final Map<String, CallSession> sessions = new ConcurrentHashMap<>();
    public static volatile WebSocket webSocket;
    public static volatile boolean running;
    public static volatile Activity foregroundActivity;
    public static volatile Activity sharingActivity;
    public static volatile Capturer cameraCapturer;
    public static volatile Capturer screenCapturer;
    public static volatile boolean cameraActive;
    public static volatile boolean imageSharing;
    public static volatile Bitmap sharedImage;
    public static int videoWidth = 640;
    public static int videoHeight = 480;
    public static String maxBandwidth;
    public static double uploadRate;
    public static double downloadRate;
    public static int faceCount;
    public static volatile String localUser;
    public static volatile String chatRoom;
    public static boolean statReportEnabled;
    public static long lastStatReportTime;

    public static volatile boolean microphoneMuted;
    public static volatile boolean speakerOn;
    static volatile boolean joined;
    static volatile boolean registered;
    static volatile boolean held;
    static volatile boolean recording;

    private static volatile VideoFrameListener frameListener;
    private static volatile VideoFrameListener extraFrameListener;
    private static final List<String> pending = new ArrayList<>();
    private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xchatkit-engine");
        t.setDaemon(true);
        return t;
    });
    private static final PreviewWindow preview = new PreviewWindow();
    private static Timer timer;
    private static TimerTask statsTask;
    private static TimerTask snapshotTask;
    private static Thread socketThread;
    private static Application lifecycleApp;
    private static String baseTouser;
    private static long sessionSeq = System.currentTimeMillis();

    public interface CallEventListener {
        void onMessage(String msg);
    }

    public interface VideoFrameListener {
        void onFrame(String peer, Bitmap bitmap, boolean isSend, boolean isScreenShare, int rotation);

        void onFrame(String peer, byte[] data, int width, int height, boolean isSend, boolean isScreenShare, int rotation);
    }

    public interface FrameSink {
        void feedBitmap(Bitmap bitmap);
    }

    /** The link to one peer: the local description (offer for sdpState 0, answer for 1) and the peer's. */
    public static class PeerLink {
        private final SessionDescription local;
        volatile SessionDescription remote;

        PeerLink(SessionDescription.Type type) {
            local = new SessionDescription(type, buildSdp());
        }

        public SessionDescription getLocalDescription() {
            return local;
        }
    }

    public static class CallSession {
        public final PeerLink peerConnection;
        public volatile int sdpState;
        public final String peerUser;
        volatile boolean connected;

        CallSession(String peerUser, int sdpState) {
            this.peerUser = peerUser;
            this.sdpState = sdpState;
            this.peerConnection = new PeerLink(sdpState == 0 ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER);
        }

        public void close() {
            connected = false;
        }
    }

    /** Stand-in camera (makes frames at the frame rate, front and back in two colours) or screen capturer (fed). */
    public static class Capturer implements FrameSink {
        final boolean screen;
        volatile boolean frontFacing = true;
        private TimerTask task;

        Capturer(boolean screen) {
            this.screen = screen;
        }

        public synchronized void startCapture(int width, int height, int frameRate) {
            stopCapture();
            if (screen) return;
            final int w = Math.max(1, width / 4);
            final int h = Math.max(1, height / 4);
            task = new TimerTask() {
                @Override
                public void run() {
                    Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    frame.eraseColor(frontFacing ? 0xFF3F51B5 : 0xFF009688);
                    feedBitmap(frame);
                }
            };
            timer().scheduleAtFixedRate(task, 0, 1000 / Math.max(1, frameRate));
        }

        public synchronized void stopCapture() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

        public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
            if (screen) {
                handler.onCameraSwitchError("no camera");
                return;
            }
            frontFacing = !frontFacing;
            handler.onCameraSwitchDone(frontFacing);
        }

        @Override
        public void feedBitmap(Bitmap bitmap) {
            try {
                VideoFrameListener listener = frameListener;
                if (listener != null) listener.onFrame(localUser, bitmap, true, screen, 0);
                sendFrame(bitmap, screen);
            } catch (Exception e) {
                DebugLog.log(TAG, e.toString());
            }
        }
    }

    // ---- listeners

    public static void SetCallEventListener(CallEventListener listener) {
        callListener = listener;
    }

    public static void SetVideoFrameListener(VideoFrameListener listener) {
        frameListener = listener;
    }

    public static void addVideoFrameListener(VideoFrameListener listener) {
        extraFrameListener = listener;
    }

    // ---- engine life

    public static synchronized void initXChatKit(Activity activity, String json) {
        foregroundActivity = activity;
        if (sharingActivity == null) sharingActivity = activity;
        try {
            userData = new JSONObject(json);
        } catch (JSONException e) {
            DebugLog.log(TAG, e.toString());
            return;
        }
        localUser = userData.optString("fromuser");
        chatRoom = userData.optString("chatroom", null);
        baseTouser = userData.optString("touser");
        maxBandwidth = userData.optString("maxbandwidth", null);
        if (instance == null) instance = new SDLActivity();
        if (lifecycleApp == null && activity.getApplication() != null) {
            lifecycleApp = activity.getApplication();
            lifecycleApp.registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());
        }
        if (!running) {
            running = true;
            if (socketThread == null || !socketThread.isAlive()) {
                socketThread = new WebSocketThread();
                socketThread.setDaemon(true);
                socketThread.start();
            }
        }
    }

    public static synchronized void destroyXChatKit() {
        running = false;
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) ws.disconnect();
        releaseMedia();
        instance = null;
        synchronized (pending) {
            pending.clear();
        }
    }

    public static String getSocketUrl() {
        JSONObject data = userData;
        return data == null ? null : data.optString("mgw", null);
    }

    // ---- conference

    public static void JoinConference() {
        JSONObject data = userData;
        if (data == null) return;
        joined = false;
        if ("video".equals(data.optString("mediatype", "video"))) {
            if (cameraCapturer == null) cameraCapturer = new Capturer(false);
            cameraActive = true;
            cameraCapturer.startCapture(data.optInt("width", videoWidth), data.optInt("height", videoHeight), data.optInt("framerate", 15));
        }
        statReportEnabled = data.optInt("statreport", 0) > 0;
        synchronized (SDLActivity.class) {
            if (statsTask != null) statsTask.cancel();
            statsTask = new TrafficStatsTask();
            timer().schedule(statsTask, 1000, 1000);
        }
        SendMsg2Agent(data.toString());
    }

    public static void LeaveConference() {
        if (localUser != null && chatRoom != null) {
            SendMsg2Agent(message("RequestLeaveConference").toString());
        }
        releaseMedia();
    }

    private static void releaseMedia() {
        joined = false;
        for (CallSession session : sessions.values()) session.close();
        resetSessions();
        Capturer camera = cameraCapturer;
        if (camera != null) camera.stopCapture();
        cameraCapturer = null;
        cameraActive = false;
        stopImageSharing();
        screenCapturer = null;
        synchronized (SDLActivity.class) {
            if (statsTask != null) statsTask.cancel();
            statsTask = null;
        }
        postUi(new DeferredUiTask());
    }

    public static void SendMsg2Agent(String msg) {
        WebSocket ws = webSocket;
        if (ws != null && ws.isOpen()) {
            ws.sendText(msg);
        } else {
            synchronized (pending) {
                pending.add(msg);
            }
        }
    }

    // ---- media controls

    public static void MuteMicphone(int mode) {
        microphoneMuted = mode == 1;
    }

    public static void MuteCamera(int mode) {
        Capturer camera = cameraCapturer;
        if (camera == null) return;
        JSONObject data = userData;
        if (mode == 1) {
            cameraActive = false;
            camera.stopCapture();
            SendMsg2Agent(message("EventCameraDisabled").toString());
        } else {
            cameraActive = true;
            camera.startCapture(data.optInt("width", videoWidth), data.optInt("height", videoHeight), data.optInt("framerate", 15));
            SendMsg2Agent(message("EventCameraEnabled").toString());
        }
    }

    public static void MuteSpeaker(boolean enable) {
        speakerOn = enable;
        Activity activity = foregroundActivity;
        if (activity == null) return;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enable);
    }

    public static void SwitchCamera() {
        Capturer camera = cameraCapturer;
        if (camera != null) camera.switchCamera(new CameraSwitchListener());
    }

    /** Shares the current screen: its picture is fed to the peers by FrameSnapshotTask. Main thread. */
    public static void StartSharing() {
        Activity target = sharingActivity != null ? sharingActivity : foregroundActivity;
        if (target == null) return;
        if (screenCapturer == null) screenCapturer = new Capturer(true);
        sharedImage = snapshot(target.getWindow().getDecorView());
        imageSharing = true;
        synchronized (SDLActivity.class) {
            if (snapshotTask != null) snapshotTask.cancel();
            snapshotTask = new FrameSnapshotTask();
            timer().schedule(snapshotTask, 0, 200);
        }
        postUi(new DeferredUiTask());
    }

    public static void StopSharing() {
        stopImageSharing();
        screenCapturer = null;
        postUi(new DeferredUiTask());
    }

    public static void stopImageSharing() {
        imageSharing = false;
        sharedImage = null;
        synchronized (SDLActivity.class) {
            if (snapshotTask != null) snapshotTask.cancel();
            snapshotTask = null;
        }
    }

    // ---- incoming

    public static void dispatchMessage(String msg) {
        engine.execute(new AgentMessageTask(msg));
    }

    /** Messages AgentMessageTask leaves to the engine: SDP offers and answers, media frames. */
    public static void dispatchMessage(JSONObject json) {
        String type = json.optString("msgtype");
        String peer = json.optString("fromuser");
        if ("RequestMakeCall".equals(type)) {
            CallSession session = new CallSession(peer, 1);
            session.peerConnection.remote = new SessionDescription(SessionDescription.Type.OFFER, json.optString("content"));
            sessions.put(peer, session);
            connect(session);
            engine.execute(new SdpSendTask(session, 2));
        } else if ("RequestAnswerCall".equals(type)) {
            CallSession session = sessions.get(peer);
            if (session == null) return;
            session.peerConnection.remote = new SessionDescription(SessionDescription.Type.ANSWER, json.optString("content"));
            connect(session);
        } else if ("MediaFrame".equals(type)) {
            byte[] data = Base64.decode(json.optString("content"), Base64.NO_WRAP);
            Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (frame == null) return;
            boolean screen = json.optBoolean("screenshare");
            int rotation = json.optInt("rotation");
            VideoFrameListener listener = frameListener;
            if (listener != null) listener.onFrame(peer, frame, false, screen, rotation);
            listener = extraFrameListener;
            if (listener != null) listener.onFrame(peer, frame, false, screen, rotation);
        } else {
            DebugLog.log(TAG, "unhandled " + type);
        }
    }

    private static void connect(CallSession session) {
        session.connected = true;
        activeCall = session;
        CallEventListener listener = callListener;
        if (listener != null) {
            listener.onMessage(message("EventPartyConnected").putAndSerialize("touser", session.peerUser));
        }
    }

    public static void notifyConnected() {
        // a conference joined over an earlier socket is joined again over this one
        if (joined) engine.execute(new RejoinConferenceTask());
    }

    public static void flushPending() {
        List<String> queued;
        synchronized (pending) {
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        for (String msg : queued) SendMsg2Agent(msg);
    }

    public static void sendEvent(String event) {
        CallEventListener listener = callListener;
        if (listener != null) listener.onMessage(message(event).putAndSerialize("fromuser", localUser));
    }

    public static void onRegisterResult(JSONObject json) {
        registered = "EventRegistered".equals(json.optString("msgtype"));
        DebugLog.log(TAG, "registered " + registered);
    }

    /** Restores the join request in userData, which the SDP sends used for their own fields. */
    public static void prepareRejoin() throws JSONException {
        activeCall = null;
        pendingData = null;
        JSONObject data = userData;
        data.remove("content");
        data.put("touser", baseTouser);
        data.put("fromuser", localUser);
        data.put("chatroom", chatRoom);
    }

    public static void resetSessions() {
        sessions.clear();
        activeCall = null;
    }

    public static void refreshStats() {
        faceCount = cameraActive && cameraCapturer != null ? 1 : 0;
    }

    /** The agent's video floats over the app while the screen is shared. Main thread. */
    public static void updateUi() {
        try {
            if (screenCapturer != null && foregroundActivity != null) {
                preview.startPreview();
            } else {
                preview.stopPreview();
            }
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }
    }

    // ---- engine callbacks (AgentMessageTask)

    void onJoinSucceeded(JSONObject json) {
        joined = true;
        JSONArray members = json.optJSONArray("content");
        for (int i = 0; members != null && i < members.length(); i++) {
            String peer = members.optString(i);
            if (peer.equals(localUser)) continue;
            CallSession session = new CallSession(peer, 0);
            sessions.put(peer, session);
            engine.execute(new SdpSendTask(session, 2));
        }
    }

    void onPartyAdded(JSONObject json) {
        DebugLog.log(TAG, "party added " + json.optString("fromuser"));
    }

    void onPartyRemoved(JSONObject json) {
        CallSession session = sessions.remove(json.optString("fromuser"));
        if (session == null) return;
        session.close();
        if (activeCall == session) activeCall = null;
    }

    void onMembersChanged(JSONObject json) {
        DebugLog.log(TAG, "members " + json.optJSONArray("content"));
    }

    void onRinging(JSONObject json) {
        pendingData = json;
    }

    void onEstablished(JSONObject json) {
        pendingData = null;
        CallSession session = sessions.get(json.optString("fromuser"));
        if (session != null) activeCall = session;
    }

    void onReleased(JSONObject json) {
        onPartyRemoved(json);
    }

    /** The agent's marks on the shared screen: content [[x1,y1,x2,y2],...] shown by TipsActivity. */
    void onStartAssistance(JSONObject json) {
        TipsActivity.pendingRects.clear();
        JSONArray lines = json.optJSONArray("content");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONArray l = lines.optJSONArray(i);
            if (l != null && l.length() == 4) {
                TipsActivity.pendingRects.add(new LineSegment(l.optInt(0), l.optInt(1), l.optInt(2), l.optInt(3)));
            }
        }
        Activity activity = sharingActivity;
        if (activity != null && TipsActivity.instance == null) {
            activity.startActivity(new Intent(activity, TipsActivity.class));
        }
    }

    void onStopAssistance(JSONObject json) {
        TipsActivity.pendingRects.clear();
        TipsActivity tips = TipsActivity.instance;
        if (tips != null) tips.finish();
    }

    void onHoldCall(JSONObject json) {
        held = true;
    }

    void onRetrieveCall(JSONObject json) {
        held = false;
    }

    void onCameraDisabled(JSONObject json) {
        DebugLog.log(TAG, "peer camera off " + json.optString("fromuser"));
    }

    void onCameraEnabled(JSONObject json) {
        DebugLog.log(TAG, "peer camera on " + json.optString("fromuser"));
    }

    void startVideoRecording() {
        recording = true;
    }

    void stopVideoRecording() {
        recording = false;
    }

    // ---- helpers

    private static synchronized Timer timer() {
        if (timer == null) timer = new Timer("xchatkit-timer", true);
        return timer;
    }

    private static void postUi(Runnable task) {
        Activity activity = foregroundActivity;
        if (activity != null) activity.runOnUiThread(task);
    }

    private static Msg message(String type) {
        Msg msg = new Msg();
        msg.putAndSerialize("msgtype", type);
        msg.putAndSerialize("fromuser", localUser);
        msg.putAndSerialize("chatroom", chatRoom);
        return msg;
    }

    private static final class Msg extends JSONObject {
        String putAndSerialize(String key, Object value) {
            try {
                put(key, value);
            } catch (JSONException e) {
                DebugLog.log(TAG, e.toString());
            }
            return toString();
        }
    }

    private static void sendFrame(Bitmap bitmap, boolean screen) {
        WebSocket ws = webSocket;
        if (held || ws == null || !ws.isOpen()) return;
        String content = null;
        for (CallSession session : sessions.values()) {
            if (!session.connected) continue;
            if (content == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                content = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
            Msg msg = message("MediaFrame");
            msg.putAndSerialize("touser", session.peerUser);
            msg.putAndSerialize("screenshare", screen);
            msg.putAndSerialize("rotation", 0);
            ws.sendText(msg.putAndSerialize("content", content));
        }
    }

    private static Bitmap snapshot(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : videoWidth;
        int height = view.getHeight() > 0 ? view.getHeight() : videoHeight;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width / 2), Math.max(1, height / 2), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(0.5f, 0.5f);
        view.draw(canvas);
        return bitmap;
    }

    /** SDP of this side: audio, and video unless the call is audio only; candidates on the relay of the settings. */
    static String buildSdp() {
        JSONObject data = userData;
        String media = data == null ? "video" : data.optString("mediatype", "video");
        String relayHost = "127.0.0.1";
        int relayPort = 0;
        try {
            URI uri = URI.create(String.valueOf(getSocketUrl()));
            if (uri.getHost() != null) relayHost = uri.getHost();
            relayPort = Math.max(uri.getPort(), 0);
        } catch (IllegalArgumentException e) {
            DebugLog.log(TAG, e.toString());
        }
        long id = ++sessionSeq;
        int localPort = 40000 + (int) (id % 20000);
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\ns=").append(localUser).append("\r\nt=0 0\r\n");
        String[] kinds = "audio".equals(media) ? new String[]{"audio"} : new String[]{"audio", "video"};
        for (String kind : kinds) {
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append("audio".equals(kind) ? 111 : 96).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=sendrecv\r\n")
                    .append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(localPort).append(" typ host\r\n")
                    .append("a=candidate:2 1 udp 41885439 ").append(relayHost).append(' ').append(relayPort)
                    .append(" typ relay raddr 127.0.0.1 rport ").append(localPort).append("\r\n");
        }
        return sdp.toString();
    }
}
