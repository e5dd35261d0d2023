package com.belnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.http.ChatApi;
import com.lc.commonlib.Constant;

import java.util.function.BooleanSupplier;

import server.ChatRoutes;
import server.StubServer;

/**
 * The app (BaseApplication.onCreate) boots the SDK for each test's Application; this binds the SDK's
 * process-wide context to that Application again and points its server settings (read from
 * assets/egoo_config.properties into Constant) at a stand-in server on a free port.
 */
final class ChatTestSupport {
    static StubServer server;
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Creates and shows a screen; stop() closes it again, so its float window and receivers go. */
    static <T extends android.app.Activity> T open(Class<T> screen, android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    static ChatRoutes start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        // App keeps the first Application of the process; each Robolectric test has a new one
        java.lang.reflect.Field ctx = com.lc.commonlib.App.class.getDeclaredField("appCtx");
        ctx.setAccessible(true);
        ctx.set(null, null);
        GlobalManager.getInstance().initApp(app);
        ChatRoutes chat = ChatRoutes.current();
        Constant.RESTFULLAPI = server.baseUrl() + "/chat/";
        Constant.FILESERVER = server.baseUrl() + "/chat/fs/";
        Constant.MGW = chat.wsUrl();
        return chat;
    }

    static void stop() {
        try {
            com.belnoro.sdk.ChatConstant.SESSION_STATUS = "normal"; // so the socket closes at once, within this test
            ChatSDKManager.reset();
            GlobalManager.getInstance().disConnect(); // also a connect still in progress
        } finally {
            for (org.robolectric.android.controller.ActivityController<?> c : opened) {
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException alreadyGone) {
                    // finished by the test itself
                }
            }
            opened.clear();
            if (server != null) server.stop();
            server = null;
        }
    }

    /** The page a WebView gets at an https address on this machine (the stand-in's certificate trusted). */
    static String page(String url) throws Exception {
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        org.junit.Assert.assertEquals(url, 200, connection.getResponseCode());
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (its clock moving on) until the condition holds; fails after 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
