/*
 * Runs whole chat sessions end to end against the stub server: the float icon tap, login,
 * messaging, file sending and agent hand-over, plus the socket's resend cache and its handling of
 * a malformed history reply. setUp installs a host watcher whose token, confirmation, login-info
 * and certificate answers drive the SDK's login and connect paths. It then initialises the SDK on
 * a host activity and clears the shared message list. frame() waits for socket frames by type, and
 * contains() searches the messages the SDK has stored. Tests that need the socket call
 * startConnect() and wait for the requestchat frame before anything else.
 */
package com.belnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.EGXChatProtocol;
import com.belnoro.chat.listener.FloatController;
import com.belnoro.chat.ui.activity.CameraActivity;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.chat.ui.activity.FilepickerActivity;
import com.belnoro.chat.ui.activity.ProtocolActivity;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.SocketManager;
import com.lc.commonlib.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ChatRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {
    private ChatRoutes chat;
    private FragmentActivity host;
    /**
     * Synchronized because host callbacks may run off the test thread; entries are a name, or
     * name:argument.
     */
    private final List<String> hostCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * The JSON that getMbkLgnInfo hands back: logout by default, and switched to login by the
     * bank-login test before it connects.
     */
    private String loginInfo = "{\"status\":\"logout\",\"language\":\"en\"}";

    @Before
    public void setUp() throws Exception {
        chat = ChatTestSupport.start();
        ChatSDKManager.setChatWatcher(new EGXChatProtocol.AppWatcher() {
            @Override public void redirectToMbkFunc(String a, String b, String data) { }
            @Override public void getMbkAccessToken(String o, String accessToken2, EGXChatProtocol.AppCallback cb) {
                // the bank's host logs the customer in and gets a token bound to the SDK's nonce
                String token = chat.issueAccessToken(accessToken2, "CHAN TAI MAN", "V123", "premier", "C998");
                cb.returnValue("{\"accessToken\":\"" + token + "\"}");
            }
            @Override public void confirmMbkAccessToken(String ts, String channel, String nonce, String signature, EGXChatProtocol.AppCallback cb) {
                // Only the signature's length is logged; the login test expects 64 characters.
                hostCalls.add("confirm:" + signature.length());
                cb.returnValue("{\"status\":\"success\"}");
            }
            @Override public void notifyLoginMbk(String u, String s, String t) { }
            @Override public void getMbkLgnInfo(String id, EGXChatProtocol.AppCallback cb) {
                hostCalls.add("getMbkLgnInfo:" + id);
                cb.returnValue(loginInfo);
            }
            @Override public void getMbaInfo(String r, EGXChatProtocol.AppCallback cb) { }
            @Override public void notifyMbaAction(Activity a, String x, String name, String extra, EGXChatProtocol.AppCallback cb) { }
            // Answers with a successful certificate, which the float-tap test expects the SDK to
            // ask for first.
            @Override public void getCertFromMbaSrv(String id, String host, EGXChatProtocol.AppCallback cb) {
                hostCalls.add("cert");
                cb.returnValue("{\"status\":\"success\",\"cert\":\"pem\"}");
            }
        });
        host = ChatTestSupport.open(FragmentActivity.class, null);
        ChatSDKManager.mbaInitOcs(host, "012", "BRILALIX");
        // Emptied after init so that contains() sees only messages from the test itself.
        ChatConstant.Datas.clear();
    }

    @After
    public void tearDown() {
        ChatTestSupport.stop();
    }

    /**
     * Waits up to 10 000 ms for a frame of this MsgType from this session's customer, and fails
     * naming the type if none comes.
     */
    private JSONObject frame(String type) throws InterruptedException {
        JSONObject f = chat.awaitFrame(App.mUser.fromuser, x -> type.equals(x.getString("MsgType")), 10_000);
        assertNotNull("no " + type + " frame", f);
        return f;
    }

    @Test
    public void tapOnFloatAsksHostForCertConnectsAndAsksLoginInfo() throws Exception {
        // The float icon is a window-manager view, not part of the activity layout, so each root
        // view held by the shadow window manager is searched and the first match is kept.
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE));
        View icon = null;
        for (View root : wm.getViews()) {
            if (icon == null) icon = root.findViewById(R.id.chat_float_window_text_iv_1);
        }
        assertNotNull(icon);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // a tap within 1 s of boot is dropped
        icon.performClick();
        // The tap first asks the host for a certificate, then connects with ChannelType appchat
        // and asks the host for login info with OCS.
        ChatTestSupport.await("host asked", () -> hostCalls.contains("getMbkLgnInfo:OCS"));
        assertEquals("cert", hostCalls.get(0));
        assertEquals("appchat", frame("requestchat").getString("ChannelType"));
        // On a first entry the SDK then opens the terms page; each poll takes one started intent
        // off the queue.
        ChatTestSupport.await("terms page", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && ProtocolActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void bankLoginChainSignsTokenAndLogsTheCustomerIn() throws Exception {
        // Reported as logged in before connecting, so the login notification below runs the token
        // chain.
        loginInfo = "{\"status\":\"login\",\"language\":\"en\"}";
        ChatSDKManager.startConnect();
        frame("requestchat");
        // Runs pending fragment transactions so the float window fragment added during init is
        // attached.
        host.getSupportFragmentManager().executePendingTransactions();
        // LoginSuccess starts the chain: the host issues a token tied to the SDK's nonce, the SDK
        // has it confirmed with a signature, and the name given when the token was issued becomes
        // real_username.
        ChatSDKManager.notifyMbkfuncId(System.currentTimeMillis(), "", "LoginSuccess");
        ChatTestSupport.await("logged in", () -> "CHAN TAI MAN".equals(App.mUser.real_username));
        assertEquals("login", App.mUser.loginStatus);
        assertTrue(hostCalls.contains("confirm:64"));
        assertEquals("userLogin", frame("userLogin").getString("MsgType"));

        // Logout takes effect at once, checked without waiting, and is sent as a userLogout frame
        // with an empty user name.
        ChatSDKManager.notifyMbkfuncId(System.currentTimeMillis(), "", "LogoutSuccess");
        assertEquals("logout", App.mUser.loginStatus);
        assertEquals("", frame("userLogout").getString("UserName"));
    }

    @Test
    public void chatScreenSendsTextEmojiPhotoAndShowsReplies() throws Exception {
        ChatSDKManager.startConnect();
        frame("requestchat");
        ChattingResolvedActivity screen = ChatTestSupport.open(ChattingResolvedActivity.class, new Intent(host, ChattingResolvedActivity.class));

        ((EditText) screen.findViewById(R.id.send_edt)).setText("lost card [smile]");
        // The text goes out unchanged as the frame's Content, emoji tag included, and the robot's
        // answer lands in the message list.
        screen.findViewById(R.id.plus_send_text_tv).performClick();
        assertEquals("lost card [smile]", frame("text").getString("Content"));
        ChatTestSupport.await("robot answer", () -> contains("A lost card can be blocked"));

        File photo = new File(screen.getCacheDir(), "photo.jpg");
        // Five bytes starting with the JPEG start-of-image marker.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // Opening the camera and then feeding the screen a RESULT_OK with a path is how the photo
        // reaches it.
        ChatDialogHelper.getInstance().openPhotoCamera(screen);
        shadowOf(screen).receiveResult(new Intent(screen, CameraActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getAbsolutePath()));
        // The image frame's Content begins with the uploaded file's id, before the first &; the
        // server's copy must hold all 5 bytes.
        String content = frame("image").getString("Content");
        assertEquals(5, chat.file(content.substring(0, content.indexOf('&'))).length);

        // An agent request with an empty argument puts the session in the queue, and then the
        // server has agent7 accept.
        GlobalManager.getInstance().requestAgent("");
        ChatTestSupport.await("queued", () -> "queued".equals(ChatConstant.SESSION_STATUS));
        assertTrue(chat.agentAccept(App.mUser.fromuser, "agent7", "Amy"));
        try { // the media gateway's address is read under hidden keys: registration throws (README, Limits)
            // The condition never holds; what ends the wait is the exception the catch expects
            // from the video registration.
            ChatTestSupport.await("RTC registration", () -> false);
        } catch (IllegalArgumentException noGateway) {
            assertEquals("Constant.WS is null or empty", noGateway.getMessage());
        }
        // The session counts as established despite the failed registration, and agent messages
        // still reach the list.
        assertEquals("established", ChatConstant.SESSION_STATUS);
        chat.agentSay(App.mUser.fromuser, "agent7", "Hello, I am Amy.");
        ChatTestSupport.await("agent reply", () -> contains("Hello, I am Amy."));
        // Ending from the agent side returns the status to normal.
        assertTrue(chat.agentEnd(App.mUser.fromuser));
        ChatTestSupport.await("chat ended", () -> "normal".equals(ChatConstant.SESSION_STATUS));
    }

    @Test
    public void filePickerListsChosenTypesAndTheChatSendsADocument() throws Exception {
        ChatSDKManager.startConnect();
        frame("requestchat");
        ChattingResolvedActivity screen = ChatTestSupport.open(ChattingResolvedActivity.class, new Intent(host, ChattingResolvedActivity.class));
        File storage = android.os.Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music/memo.mp3");
        File doc = new File(storage, "Documents/loan.pdf");
        // Both files sit in folders under external storage, where the picker finds them.
        music.getParentFile().mkdirs();
        doc.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(music)) { out.write(new byte[]{1, 2}); }
        try (FileOutputStream out = new FileOutputStream(doc)) { out.write("%PDF-1.4 loan".getBytes()); }

        // Storage permission is granted up front, so the picker opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The audio picker is launched for a result. Its intent is reused to build the picker
        // activity and, later, to hand a result back to the chat screen.
        ChatDialogHelper.getInstance().openAudioPicker(screen);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        FilepickerActivity picker = ChatTestSupport.open(FilepickerActivity.class, pick);
        android.widget.ListView list = picker.findViewById(R.id.chat_filepicker_lv);
        ChatTestSupport.await("picker list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount()); // only the MP3 type was asked for
        // Selecting the single row and pressing done returns its path under SELECTED_DOCS.
        list.performItemClick(null, 0, 0);
        picker.findViewById(R.id.chat_filepicker_done_btn).performClick();
        assertEquals(music.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringArrayListExtra("SELECTED_DOCS").get(0));

        ArrayList<String> docs = new ArrayList<>(Collections.singletonList(doc.getAbsolutePath()));
        // The chat screen is handed a result naming the PDF, not the MP3 the picker returned, so
        // that the document path is exercised.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", docs));
        JSONObject sent = frame("pdf");
        assertEquals("loan.pdf", sent.getString("FileName"));
        // As with images, Content starts with the file id before the &, and the server must hold
        // exactly the PDF's bytes.
        String fileId = sent.getString("Content").substring(0, sent.getString("Content").indexOf('&'));
        assertEquals("%PDF-1.4 loan", new String(chat.file(fileId)));
    }

    @Test
    public void documentPickerWalksTheStorageOffTheMainThread() throws Exception {
        File doc = new File(android.os.Environment.getExternalStorageDirectory(), "Documents/loan.pdf");
        doc.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(doc)) { out.write(new byte[]{1, 2}); }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatDialogHelper.getInstance().openAudioPicker(host);
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        List<Thread> walkers = new CopyOnWriteArrayList<>();
        // An extra PDF type is registered whose matches() records the calling thread; the picker
        // calls it while it walks the storage.
        com.belnoro.chat.filepicker.FilePickerConfig.getInstance().addFileType(new com.belnoro.chat.filepicker.models.FileType("PDF", new String[]{"pdf"}, 0) {
            @Override
            public boolean matches(String fileName) {
                walkers.add(Thread.currentThread());
                return super.matches(fileName);
            }
        });
        FilepickerActivity picker = ChatTestSupport.open(FilepickerActivity.class, pick);
        android.widget.ListView list = picker.findViewById(R.id.chat_filepicker_lv);
        ChatTestSupport.await("picker list", () -> list.getAdapter() != null);
        // The one PDF is listed.
        assertEquals(1, list.getAdapter().getCount());
        // At least one match ran, and none of them on the main looper's thread.
        assertTrue(!walkers.isEmpty() && !walkers.contains(android.os.Looper.getMainLooper().getThread()));
    }

    @Test
    public void chatRoutedAsTheFloatWindowGoesOpensNothing() throws Exception {
        // Attaches the float window fragment so that it can be found by its tag.
        host.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.Fragment window = host.getSupportFragmentManager().findFragmentByTag("fragment_window_tag");
        ChatConstant.isFirstInChat = false; // a repeat entry goes straight to the chat
        try {
            ((FloatController) window).inChatByLogout("en");
            host.getSupportFragmentManager().beginTransaction().remove(window).commitNow(); // gone before the routing runs
            // Only now does the queued routing run, after its fragment is gone.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // With the fragment removed, the routing opens no screen at all.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Reset in finally so the static isn't left false for later tests when an assertion
            // fails.
            ChatConstant.isFirstInChat = true;
        }
    }

    @Test
    public void voiceMessagePlaysAfterASecondChatScreenClosed() throws Exception {
        Intent open = new Intent(host, ChattingResolvedActivity.class);
        ChattingResolvedActivity screen = ChatTestSupport.open(ChattingResolvedActivity.class, open);
        // A second chat screen for the same intent goes through its whole lifecycle and is
        // destroyed before the first one plays anything.
        Robolectric.buildActivity(ChattingResolvedActivity.class, open).setup().pause().stop().destroy();
        File memo = new File(screen.getCacheDir(), "memo.mp3");
        try (FileOutputStream out = new FileOutputStream(memo)) { out.write(new byte[]{1, 2}); }
        // ShadowMediaPlayer plays only sources it has info for; this one gets a 2000 ms duration
        // and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ChatMessage voice = new ChatMessage();
        voice.setType(249);
        voice.setContent(memo.getAbsolutePath());
        // The surviving first screen plays the voice message, and playback must still work after
        // the other screen's teardown.
        screen.onPlayClick(new ImageView(screen), voice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(536, voice.voicePlayState); // playing
    }

    @Test
    public void aMessageResentWhileTheSocketIsDownIsKeptForTheNextResend() throws Exception {
        // A text frame from this customer, sent before any socket exists.
        String message = "{\"MsgType\":\"text\",\"FromUserName\":\"" + App.mUser.fromuser + "\",\"Content\":\"kept while offline\"}";
        Thread socketThread = new Thread(() -> { // resends come off the main thread, from the socket's
            SocketManager.sendMessage(message);
            SocketManager.resendCachedMessages();
        });
        socketThread.start();
        socketThread.join();
        // The socket connects only after the first resend attempt.
        ChatSDKManager.startConnect();
        frame("requestchat");
        // The second resend, again off the main thread, must deliver the message the first one
        // could not send.
        Thread resend = new Thread(SocketManager::resendCachedMessages);
        resend.start();
        resend.join();
        assertEquals("kept while offline", frame("text").getString("Content"));
    }

    @Test
    public void historyReplyWithoutItsListIsSkippedOnConnect() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // The agent list route answers with a data field holding an empty JSON object with no list
        // inside; the latch confirms that the SDK asked for it.
        ChatTestSupport.server.route("/chat/v1/agent/list/", request -> {
            asked.countDown();
            return StubServer.Response.json("{\"data\":\"{}\"}");
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that escapes a thread during connect is collected here rather than lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ChatSDKManager.startConnect();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // After the request, up to 100 polls of 20 ms, 2 seconds in all, give a crash time to
            // appear; the loop stops early at the first one.
            for (int i = 0; i < 100 && crashes.isEmpty(); i++) Thread.sleep(20);
        } finally {
            // The previous handler is put back even if the await fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared as text so that a failure prints the collected exceptions.
        assertEquals("[]", crashes.toString());
    }

    /**
     * Searches the SDK's shared message list for a message whose Content includes the text,
     * holding the list's lock while iterating; messages with null Content are skipped.
     */
    private static boolean contains(String text) {
        synchronized (ChatConstant.Datas) {
            for (ChatMessage m : ChatConstant.Datas) {
                if (m.Content != null && m.Content.contains(text)) return true;
            }
        }
        return false;
    }
}
