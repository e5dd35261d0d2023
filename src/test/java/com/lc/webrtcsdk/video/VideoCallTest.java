package com.lc.webrtcsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.galberia.xchatkit.PreviewWindow;
import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.Constant;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.listener.VideoListener;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;
import server.VideoRoutes;

/** Video calls as the chat part starts them, against the signalling relay of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the engine alone, without the app's chat SDK
public class VideoCallTest {
    private static StubServer server;
    private static int seq;
    private String room;
    private String me;
    private Activity host;
    private Agent agent;

    /** The agent's side: a plain socket on the relay, in the room named after it. */
    private static final class Agent {
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final WebSocket ws;
        final String id;

        Agent(String id) throws Exception {
            this.id = id;
            ws = new WebSocketFactory().createSocket(Constant.WS, 3000);
            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket socket, String text) throws Exception {
                    inbox.add(new JSONObject(text));
                }
            });
            ws.connect();
            send(new JSONObject().put("msgtype", "RequestJoinConference").put("fromuser", id).put("chatroom", id));
            await("EventJoinSucc");
        }

        void send(JSONObject msg) {
            ws.sendText(msg.toString());
        }

        JSONObject await(String type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                idle();
                JSONObject msg = inbox.poll(20, TimeUnit.MILLISECONDS);
                if (msg != null && type.equals(msg.optString("msgtype"))) return msg;
            }
            fail("no " + type);
            return null;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // receivers that earlier test classes registered stay in the process-wide manager
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        seq++;
        room = "AGENT" + seq;
        me = "CUSTOMER" + seq;
        App.initApp(RuntimeEnvironment.getApplication());
        Constant.WS = VideoRoutes.relayUrl();
        User user = new User();
        user.fromuser = me;
        user.touser = room;
        App.mUser = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoManager.getInstance().initApp(RuntimeEnvironment.getApplication());
        VideoManager.getInstance().init(user, host, false);
        VideoManager.getInstance().registerUser();
        agent = new Agent(room);
    }

    @After
    public void tearDown() throws Exception {
        VideoManager.getInstance().stopVideoCall();
        VideoManager.getInstance().disConnectRtc();
        agent.ws.disconnect();
        Thread.sleep(300);
        idle();
        // call state is process-wide: events still in flight must not leak into the next test
        BaseVideoCall.videoActive = false;
        VideoWindowService.VideoState.conferenceMembers.clear();
        VideoWindowService.VideoState.memberList.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the app's offer, answers it and returns the offer. */
    private JSONObject answerOffer() throws Exception {
        JSONObject offer = agent.await("RequestMakeCall");
        assertEquals(me, offer.getString("fromuser"));
        agent.send(new JSONObject().put("msgtype", "RequestAnswerCall").put("touser", me)
                .put("content", "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=" + room + "\r\nt=0 0\r\n"));
        return offer;
    }

    private VideoFrameActivity startCallWithUi(String mediaType) {
        VideoManager.getInstance().startVideoCallWithUI(host, room, mediaType);
        idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("room", room, intent.getStringExtra("room"));
        return Robolectric.buildActivity(VideoFrameActivity.class, intent).setup().get();
    }

    private void sendAgentFrame() throws Exception {
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        agent.send(new JSONObject().put("msgtype", "MediaFrame").put("touser", me)
                .put("content", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
    }

    @Test
    public void videoCallExchangesSdpShowsTheAgentFrameAndHangsUp() throws Exception {
        VideoFrameActivity call = startCallWithUi("video");
        assertTrue(answerOffer().getString("content").contains("m=video"));
        agent.await("MediaFrame");
        sendAgentFrame();
        waitFor(() -> BaseVideoCall.frameSource.containsView(room));
        assertTrue(VideoWindowService.VideoState.conferenceMembers.contains(room));

        call.hangup(null);
        assertEquals(me, agent.await("EventPartyRemoved").getString("fromuser"));
        assertFalse(BaseVideoCall.videoActive);
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallBackFromTheBackgroundIsReportedToTheAgent() throws Exception {
        VideoManager.getInstance().startVideoCallWithUI(host, room, "video");
        idle();
        ActivityController<VideoFrameActivity> call =
                Robolectric.buildActivity(VideoFrameActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        answerOffer();
        waitFor(VideoManager.getInstance()::isOnTheLine);
        boolean[] foreground = {false};
        VideoListener listener = new VideoListener() {
            @Override
            public void onVideoForeground() {
                foreground[0] = true;
            }
        };
        VideoManager.getInstance().addVideoListener(listener);
        try {
            call.pause().stop();
            call.start().resume();
            waitFor(() -> foreground[0]);
        } finally {
            VideoManager.getInstance().removeVideoListener(listener);
        }
    }

    @Test
    public void audioCallOffersNoVideoAndListsTheMembers() throws Exception {
        VideoFrameActivity call = startCallWithUi("audio");
        String sdp = answerOffer().getString("content");
        assertTrue(sdp.contains("m=audio"));
        assertFalse(sdp.contains("m=video"));
        RecyclerView members = call.findViewById(R.id.voice_client_rv);
        waitFor(() -> members.getAdapter().getItemCount() == 2);
    }

    @Test
    public void screenShareStartsPausesAndStops() throws Exception {
        VideoManager.getInstance().startVideoCallWithoutUi(room, "desktop", host);
        answerOffer();
        VideoManager.getInstance().shareScreen(true);
        agent.await("ShowMyVideo");
        assertTrue(agent.await("MediaFrame").getBoolean("screenshare"));

        VideoManager.getInstance().shareScreen(false);
        agent.await("HideMyVideo");
        idle();
        Thread.sleep(300);
        agent.inbox.clear();
        Thread.sleep(600);
        for (JSONObject msg : agent.inbox) assertFalse("frame after pause", "MediaFrame".equals(msg.optString("msgtype")));
        assertTrue("pause mutes the mic", VideoWindowService.VideoState.micMuted);

        VideoManager.getInstance().stopVideoCall();
        assertEquals(me, agent.await("EventPartyRemoved").getString("fromuser"));
    }

    @Test
    public void rejoinsTheRoomAfterTheSocketDrops() throws Exception {
        VideoManager.getInstance().startVideoCallWithoutUi(room, "video", host);
        answerOffer();
        VideoRoutes.dropUser(me);
        assertEquals(me, agent.await("EventPartyRemoved").getString("fromuser"));
        assertEquals(me, agent.await("EventPartyAdded").getString("fromuser"));
        assertTrue(agent.await("RequestMakeCall").getString("content").contains("m=video"));
    }

    @Test
    public void cameraSwitchRestartsTheCamera() throws Exception {
        VideoManager.getInstance().startVideoCallWithoutUi(room, "video", host);
        answerOffer();
        VideoManager.getInstance().switchCamera();
        assertEquals(me, agent.await("EventCameraDisabled").getString("fromuser"));
        agent.await("EventCameraEnabled");
        assertNull(SDLActivity.pendingData);
    }

    @Test
    public void previewDraggedRightStaysOnThePortraitScreen() {
        Activity before = SDLActivity.foregroundActivity;
        SDLActivity.foregroundActivity = host;
        PreviewWindow preview = new PreviewWindow();
        preview.startPreview();
        try {
            int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
            preview.onTouch(preview.previewView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
            preview.onTouch(preview.previewView, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50 + screenWidth, 100, 0));
            assertEquals(screenWidth - preview.width, preview.layoutParams.x);
        } finally {
            preview.stopPreview();
            SDLActivity.foregroundActivity = before;
        }
    }

    /** Byte counters that grow by 20 bytes a millisecond: about 20 KB/s each way. */
    @Implements(TrafficStats.class)
    public static class SlowNetwork {
        private static final long START = System.currentTimeMillis();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return getTotalTxBytes();
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return getTotalTxBytes();
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return 1 + (System.currentTimeMillis() - START) * 20;
        }

        @Implementation
        protected static long getTotalRxBytes() {
            return getTotalTxBytes();
        }
    }

    @Test
    @Config(shadows = SlowNetwork.class)
    public void slowNetworkStatsReportPoorCallQuality() throws Exception {
        startCallWithUi("video");
        answerOffer();
        sendAgentFrame();
        waitFor(() -> BaseVideoCall.frameSource.hasMultipleViews());
        boolean[] poor = {false};
        VideoListener listener = new VideoListener() {
            @Override
            public void onPoorCallQuality() {
                poor[0] = true;
            }
        };
        VideoManager.getInstance().addVideoListener(listener);
        try {
            waitFor(() -> poor[0]);
        } finally {
            VideoManager.getInstance().removeVideoListener(listener);
        }
    }
}
