/*
 * Drives the chat SDK's individual screens under Robolectric against a stub chat server, one
 * behaviour per test. Each test begins with setUp, which starts the server, installs a host
 * watcher that answers the certificate query with no certificate and grants permission requests,
 * opens a plain host activity and initialises the SDK on it; tearDown stops the server. A screen
 * is opened either straight from an intent or by first catching, through started(), the intent an
 * SDK call launched. frame() waits for the JSON frames the SDK sends over its socket. The server's
 * recorded ratings, requests and connections back the remaining checks.
 */
package com.belnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.EGXChatProtocol;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.chat.ui.activity.CommonDialogActivity;
import com.belnoro.chat.ui.activity.EvaluateActivity;
import com.belnoro.chat.ui.activity.LinkWebActivity;
import com.belnoro.chat.ui.activity.PlayerActivity;
import com.belnoro.chat.ui.activity.PreviewOfficeActivity;
import com.belnoro.chat.ui.activity.ProtocolActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.message.SendProxy;
import com.belnoro.sdk.video.ChangeUserDialogActivity;
import com.belnoro.sdk.video.RingActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.Constant;
import com.lc.webrtcsdk.video.VideoFrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.ChatRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Stub server handle from ChatTestSupport.start(). It records socket frames, ratings and HTTP
     * requests, and it can drop or check a customer's connection.
     */
    private ChatRoutes chat;
    /**
     * Plain AndroidX activity the SDK is initialised on; SDK calls that take a context launch
     * screens from it.
     */
    private FragmentActivity host;
    /**
     * Application whose shadow queues every activity start; started() and assertNotStarted() both
     * consume that queue.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        chat = ChatTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // Installed before mbaInitOcs so the host calls made during init find a watcher; the empty
        // overrides leave those calls unanswered.
        ChatSDKManager.setChatWatcher(new EGXChatProtocol.AppWatcher() {
            @Override public void redirectToMbkFunc(String a, String b, String data) { }
            @Override public void getMbkAccessToken(String o, String n, EGXChatProtocol.AppCallback cb) { }
            @Override public void confirmMbkAccessToken(String u, String s, String a, String h, EGXChatProtocol.AppCallback cb) { }
            @Override public void notifyLoginMbk(String u, String s, String t) { }
            @Override public void getMbkLgnInfo(String id, EGXChatProtocol.AppCallback cb) { }
            @Override public void getMbaInfo(String r, EGXChatProtocol.AppCallback cb) { }
            // Replies with status none rather than success with a certificate.
            @Override public void getCertFromMbaSrv(String id, String h, EGXChatProtocol.AppCallback cb) { cb.returnValue("{\"status\":\"none\"}"); }
            // Only requestPermission actions get a reply: the permission name is read from the
            // extra's JSON and echoed back with result Y. Any other action leaves the callback
            // uncalled.
            @Override public void notifyMbaAction(Activity a, String x, String name, String extra, EGXChatProtocol.AppCallback cb) {
                if ("requestPermission".equals(name)) { // the host grants what the chat asks for
                    String permission = JSONObject.parseObject(extra).getString("permission");
                    cb.returnValue("{\"permission\":\"" + permission + "\",\"result\":\"Y\"}");
                }
            }
        });
        // Every test in this class uses the same code and channel arguments for init.
        host = ChatTestSupport.open(FragmentActivity.class, null);
        ChatSDKManager.mbaInitOcs(host, "012", "BRILALIX");
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test too, so each test's server is stopped before the
        // next test starts its own.
        ChatTestSupport.stop();
    }

    /**
     * Polls until an activity of the given class has been started, then returns its intent. Each
     * poll drains the application's started-activity queue, and intents for other classes are
     * removed and lost, so call this in the order screens start and only once per start. The
     * one-element array lets the lambda hand the intent out, because a captured local must be
     * effectively final.
     */
    private Intent started(Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        ChatTestSupport.await(screen.getSimpleName() + " started", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // A null component marks an implicit intent, which can't match a class name and is
                // skipped.
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Fails if a screen of this class was started since the last look. */
    private void assertNotStarted(Class<?> screen) {
        // Drains the whole queue, so every start not yet consumed is checked and then gone;
        // implicit intents pass. It sees only starts made before it runs, which is why callers
        // idle the main looper first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName()));
        }
    }

    /**
     * Waits up to 10 000 ms for a frame from this session's customer whose field key equals value,
     * and fails naming the pair if none comes. A frame without the field never matches, because
     * value.equals(null) is false.
     */
    private JSONObject frame(String key, String value) throws InterruptedException {
        JSONObject f = chat.awaitFrame(App.mUser.fromuser, x -> value.equals(x.getString(key)), 10_000);
        assertNotNull("no frame with " + key + "=" + value, f);
        return f;
    }

    @Test
    public void evaluationSendsTheStarsForTheSessionAgent() throws Exception {
        // Set before the screen opens; the stored rating must then name agent7 as its agent.
        ChatConstant.AGENT_ID = "agent7";
        ChatConstant.ROOM_ID = "room-1";
        EvaluateActivity screen = ChatTestSupport.open(EvaluateActivity.class, null);
        ((RatingBar) screen.findViewById(R.id.chat_evaluate_rating)).setRating(4);
        // Four stars on the bar must reach the server as exactly 4.0, hence the zero delta below.
        screen.findViewById(R.id.chat_evaluate_submit_btn).performClick();
        // The rating reaches the server later, so the test waits for the ratings list to fill
        // before reading its first entry.
        ChatTestSupport.await("rating stored", () -> !chat.ratings().isEmpty());
        JSONObject rating = chat.ratings().get(0);
        assertEquals(App.mUser.fromuser, rating.getString("customer"));
        assertEquals("agent7", rating.getString("agent"));
        assertEquals(4.0f, rating.getFloatValue("star"), 0f);
        // Submitting also closes the evaluation screen.
        ChatTestSupport.await("screen closed", screen::isFinishing);
    }

    @Test
    public void termsAgreedPlayGuideThenChat() throws Exception {
        // Starting from the host only queues the intent; started() catches it so the activity can
        // be built from it.
        ProtocolActivity.start(host);
        ProtocolActivity terms = ChatTestSupport.open(ProtocolActivity.class, started(ProtocolActivity.class));
        // The terms WebView records the URL it loaded, and the test fetches that URL itself to
        // check what it serves.
        String url = shadowOf((android.webkit.WebView) terms.findViewById(R.id.chat_protocol_wv)).getLastLoadedUrl();
        StubServer apiHost = StubServer.startTls(443); // https://<REST host>/webchat/…, as the SDK builds it
        try {
            assertTrue(ChatTestSupport.page(url).contains("Terms of the online chat service"));
        } finally {
            // Stopped in finally so port 443 is released even when the fetch or the assertion
            // fails.
            apiHost.stop();
        }
        // Agreeing launches the player with its guide extra set to guide, as opposed to the empty
        // value a chat video uses below.
        terms.findViewById(R.id.chat_protocol_agree_btn).performClick();
        Intent guide = started(PlayerActivity.class);
        assertEquals("guide", guide.getStringExtra("guide"));

        // The player is opened from the guide intent itself, with a path added that points at a 65
        // 536-byte file in the cache directory.
        File video = new File(app.getCacheDir(), "guide.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64 * 1024]);
        }
        guide.putExtra("path", video.getAbsolutePath());
        ChatTestSupport.open(PlayerActivity.class, guide);
        // After the guide, the player hands on to the chat screen; this start is the test's last
        // check.
        started(ChattingResolvedActivity.class);
    }

    @Test
    public void chatVideoThatFailsClosesBackToTheChat() throws Exception {
        // An empty guide extra and position -1 open the player for a chat video, at a path that
        // was never written, so playback fails.
        Intent open = new Intent(app, PlayerActivity.class)
                .putExtra("path", new File(app.getCacheDir(), "gone.mp4").getAbsolutePath())
                .putExtra("guide", "").putExtra("position", -1);
        PlayerActivity player = ChatTestSupport.open(PlayerActivity.class, open);
        // The failure shows up as an alert dialog, and pressing its positive button is what closes
        // the player.
        ChatTestSupport.await("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's queued work run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        // Unlike the guide, a failed chat video closes without starting a new chat screen.
        assertNotStarted(ChattingResolvedActivity.class);
    }

    @Test
    public void chatVideoGetsASurfaceOverTheWholeView() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64 * 1024]);
        }
        Intent open = new Intent(app, PlayerActivity.class)
                .putExtra("path", video.getAbsolutePath()).putExtra("guide", "").putExtra("position", -1);
        PlayerActivity player = ChatTestSupport.open(PlayerActivity.class, open);
        android.view.ViewGroup view = player.findViewById(R.id.player_ijk_vv);
        // The video view's first child is the SurfaceView it renders into.
        android.view.SurfaceView surface = (android.view.SurfaceView) view.getChildAt(0);
        // Layout runs only once the main looper idles, so sizes are read after this.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(surface.isShown() && view.getWidth() > 0);
        // The surface must fill the view exactly, in both width and height.
        assertEquals(view.getWidth(), surface.getWidth());
        assertEquals(view.getHeight(), surface.getHeight());
        // The fake holder keeps the callbacks the view registered, and each one is invoked
        // directly.
        for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder()); // as the system does once the surface exists
        }
        // The view's private mediaPlayer field, and that player's display field, are read by
        // reflection. The check passes only if surfaceCreated handed the player this very holder,
        // compared by identity.
        Object mediaPlayer = org.robolectric.util.ReflectionHelpers.getField(view, "mediaPlayer");
        assertTrue(surface.getHolder() == org.robolectric.util.ReflectionHelpers.getField(mediaPlayer, "display"));
    }

    @Test
    public void officeFileNoAppCanOpenGetsANotice() throws Exception {
        // A two-byte file with a .docx name; no installed app in the test environment can view it,
        // so the preview shows its notice.
        File doc = new File(app.getExternalFilesDir(null), "statement.docx");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("PK".getBytes());
        }
        PreviewOfficeActivity.start(doc.getAbsolutePath(), host);
        PreviewOfficeActivity preview = ChatTestSupport.open(PreviewOfficeActivity.class, started(PreviewOfficeActivity.class));
        // The notice text must name the file.
        assertTrue(((TextView) preview.findViewById(R.id.tipText)).getText().toString().contains("statement.docx"));
        // Confirming the notice leads on to the common dialog screen.
        preview.findViewById(R.id.chat_dialog_confirm_btn).performClick();
        started(CommonDialogActivity.class);
    }

    @Test
    public void linkFormPageHoldsThenSubmitsBackToTheChat() throws Exception {
        // The socket must be up, as the requestchat frame shows, before the page's hold and unhold
        // frames can be sent.
        ChatSDKManager.startConnect();
        frame("MsgType", "requestchat");
        ChatConstant.ROOM_ID = "room-3";
        // The link extra is JSON whose resource field names a page under the REST base URL.
        Intent open = new Intent(app, LinkWebActivity.class)
                .putExtra("link", "{\"resource\":\"" + Constant.RESTFULLAPI + "webchat/loan_en.html\"}")
                .putExtra("MsgId", "m1");
        LinkWebActivity page = ChatTestSupport.open(LinkWebActivity.class, open);
        android.webkit.WebView web = page.findViewById(R.id.activity_webview_link);
        // The page loads the resource exactly as given, with nothing appended yet.
        assertEquals(Constant.RESTFULLAPI + "webchat/loan_en.html", shadowOf(web).getLastLoadedUrl());

        Object bridge = shadowOf(web).getJavascriptInterface("Android"); // as the page's script calls it
        // Reflection is used because the bridge is known here only as an Object; setAccessible
        // keeps invoke from being refused by its class's access level.
        java.lang.reflect.Method formResult = bridge.getClass().getMethod("formResult", String.class);
        formResult.setAccessible(true);
        // The form's open event makes the SDK send a hold frame.
        formResult.invoke(bridge, "open");
        frame("MsgType", "hold");
        // Submitting sends unhold and ends the page with a result.
        formResult.invoke(bridge, "submit");
        frame("MsgType", "unhold");
        // The result carries the link JSON under ret, its resource now ending in ?sessionID=
        // followed by the room set above: room-3.
        JSONObject ret = JSONObject.parseObject(shadowOf(page).getResultIntent().getStringExtra("ret"));
        assertEquals(Constant.RESTFULLAPI + "webchat/loan_en.html?sessionID=room-3", ret.getString("resource"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void linkWithoutAResourceStillOpensTheFormPage() throws Exception {
        Intent open = new Intent(app, LinkWebActivity.class)
                .putExtra("link", "{\"type\":\"form\",\"desc\":\"Apply here\"}")
                .putExtra("MsgId", "m2");
        LinkWebActivity page = ChatTestSupport.open(LinkWebActivity.class, open);
        android.webkit.WebView web = page.findViewById(R.id.activity_webview_link);
        assertEquals("http://", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void formPageWithNothingSavedGetsAnEmptyJson() throws Exception {
        // Same form link as above, but no form data has been saved for this page.
        Intent open = new Intent(app, LinkWebActivity.class)
                .putExtra("link", "{\"resource\":\"" + Constant.RESTFULLAPI + "webchat/loan_en.html\"}")
                .putExtra("MsgId", "m5");
        LinkWebActivity page = ChatTestSupport.open(LinkWebActivity.class, open);
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.activity_webview_link)).getJavascriptInterface("Android");
        java.lang.reflect.Method getJson = bridge.getClass().getMethod("getJson");
        getJson.setAccessible(true);
        // getJson answers with the text of an empty JSON object, not null, when nothing is stored.
        assertEquals("{}", getJson.invoke(bridge));
    }

    @Test
    public void pagesOfOtherSitesLoadWithoutTheBridge() throws Exception {
        // A plain URL rather than link JSON, on a host outside the REST base.
        String outside = "https://www.bank.example/offers.html";
        Intent open = new Intent(app, LinkWebActivity.class).putExtra("link", outside).putExtra("MsgId", "m3");
        LinkWebActivity page = ChatTestSupport.open(LinkWebActivity.class, open);
        android.webkit.WebView web = page.findViewById(R.id.activity_webview_link);
        // An outside page gets no Android bridge when the screen opens.
        assertNull(shadowOf(web).getJavascriptInterface("Android"));

        // Navigation is driven through the page's WebViewClient directly. The bridge is added or
        // removed on each navigation, according to whether the target is one of the chat's own
        // pages.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, Constant.RESTFULLAPI + "webchat/aspirations.html"); // the chat's own page
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        client.shouldOverrideUrlLoading(web, outside); // a link that page follows out
        // The WebView loads the outside link itself, and the bridge is taken away again.
        assertEquals(outside, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getJavascriptInterface("Android"));
    }

    @Test
    public void noticeForSignInOnAnotherDevice() throws Exception {
        // The reason key login_other_equipment selects which hint string the notice shows.
        ChangeUserDialogActivity.startDialogActivity(host, "login_other_equipment");
        ChangeUserDialogActivity notice = ChatTestSupport.open(ChangeUserDialogActivity.class, started(ChangeUserDialogActivity.class));
        assertEquals(app.getString(R.string.chat_login_other_equipment_hint),
                ((TextView) notice.findViewById(R.id.chat_change_user_dialog_tv)).getText().toString());
    }

    @Test
    public void ringScreenRejectTellsTheAgent() throws Exception {
        // Connect first, because the reject is reported over the chat socket.
        ChatSDKManager.startConnect();
        frame("MsgType", "requestchat");
        // Started from the application context; the same queue still catches it.
        RingActivity.startRingActivity(app);
        RingActivity ring = ChatTestSupport.open(RingActivity.class, started(RingActivity.class));
        ring.findViewById(com.belnoro.sdk.R.id.sdk_ring_reject_btn).performClick();
        // Rejecting sends a frame whose EnableVideo field is refuse, and it closes the ring
        // screen.
        frame("EnableVideo", "refuse");
        assertTrue(ring.isFinishing());
    }

    @Test
    public void screenRecordRequestSendsItsText() throws Exception {
        ChatSDKManager.startConnect();
        frame("MsgType", "requestchat");
        // Goes out as a screenrecord frame whose Content is the SDK's sdk_zrg_content string. It
        // is compared against the resource, so the check holds whatever that text is.
        SendProxy.handleScreenRecord("room-5", "screenrecord");
        assertEquals(app.getString(com.belnoro.sdk.R.string.sdk_zrg_content), frame("MsgType", "screenrecord").getString("Content"));
    }

    @Test
    public void agentRequestsSendTheirText() throws Exception {
        ChatSDKManager.startConnect();
        frame("MsgType", "requestchat");
        // The two requests are matched by different fields: the targeted one by its AgentId, the
        // list request by its idleagents type. Both carry the same content string.
        SendProxy.requestAgentByAgentId("agent7");
        SendProxy.requestAgentList();
        String text = app.getString(com.belnoro.sdk.R.string.sdk_zrg_content);
        assertEquals(text, frame("AgentId", "agent7").getString("Content"));
        assertEquals(text, frame("MsgType", "idleagents").getString("Content"));
    }

    @Test
    public void ringScreenStartsNoCallWhenPermissionsAreGrantedWithoutAnswering() throws Exception {
        RingActivity.startRingActivity(app);
        RingActivity ring = ChatTestSupport.open(RingActivity.class, started(RingActivity.class));
        // The ring screen asks for its permissions as soon as it opens, and the request is read
        // back from the shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(ring).getLastRequestedPermission(); // asked on opening
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this reports
        // every requested permission as granted.
        ring.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ring.isFinishing());
        // A permission grant on its own must neither close the ring screen nor start the video
        // screen.
        assertNotStarted(VideoFrameActivity.class);
    }

    @Test
    public void pullingTheChatDownAsksForOlderMessages() throws Exception {
        // Opened directly, with no socket connected first.
        ChattingResolvedActivity screen = ChatTestSupport.open(ChattingResolvedActivity.class, new Intent(host, ChattingResolvedActivity.class));
        // Read by reflection because SwipeRefreshLayout offers no getter for its listener.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // as the pull gesture calls it
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.refresh_layout))).onRefresh();
        // A refresh must lead to an HTTP request whose path starts with the visit history summary
        // route.
        ChatTestSupport.await("history asked", () -> chat.requests().stream().anyMatch(r -> r.startsWith("GET /v1/history/summary/visit/")));
    }

    @Test
    public void acceptedVideoInviteOpensTheVideoPartsCallScreen() throws Exception {
        ChattingResolvedActivity screen = ChatTestSupport.open(ChattingResolvedActivity.class, new Intent(host, ChattingResolvedActivity.class));
        // Accepting the invite for room-9 starts the video screen with that room in its room
        // extra.
        screen.onAcceptVideoCall("room-9", "videostart");
        assertEquals("room-9", started(VideoFrameActivity.class).getStringExtra("room"));
    }

    @Test
    public void networkBackReconnectsTheChatSocket() throws Exception {
        ChatSDKManager.startConnect();
        frame("MsgType", "requestchat");
        // The server closes this customer's socket from its own side.
        chat.dropConnection(App.mUser.fromuser);
        ChatTestSupport.await("socket closed", () -> chat.connectedCustomers().isEmpty());
        // The connectivity broadcast on its own must bring the socket back for the same customer.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatTestSupport.await("reconnected", () -> chat.connectedCustomers().contains(App.mUser.fromuser));
    }
}
