package com.belnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.sdk.GlobalManager;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import server.ChatRoutes;
import server.StubServer;

/** Starts the stand-in server where the SDK's config (assets/egoo_config.properties) points, and boots the SDK as BaseApplication does. */
final class ChatTestSupport {
    static StubServer server;

    static ChatRoutes start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties config = new Properties();
        try (InputStream in = app.getAssets().open("egoo_config.properties")) {
            config.load(in);
        }
        server = StubServer.start(URI.create(config.getProperty("restFulApi")).getPort());
        // App keeps the first Application of the process; each Robolectric test has a new one
        java.lang.reflect.Field ctx = com.lc.commonlib.App.class.getDeclaredField("appCtx");
        ctx.setAccessible(true);
        ctx.set(null, null);
        ChatSDKManager.initChatSDK(app);
        GlobalManager.getInstance().initApp(app);
        return ChatRoutes.current();
    }

    static void stop() {
        try {
            com.belnoro.sdk.ChatConstant.SESSION_STATUS = "normal"; // so the socket closes at once, within this test
            ChatSDKManager.reset();
            GlobalManager.getInstance().disConnect(); // also a connect still in progress
        } finally {
            if (server != null) server.stop();
            server = null;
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
