/*
 * Opens an online chat through the home page's startOnlineChat bridge action, then holds it
 * through the back dialog. A held chat leaves the home page current, but its fragment stays in the
 * fragment manager under the tag ONLINECHAT. Advancing the main looper's clock shows when a held
 * chat is closed. It is closed seven minutes after the hold, with its page told to close the
 * session. It is not closed when the chat is reopened in the meantime.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The portal starts an online chat; a logged-in user holds it, and seven minutes later it is closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class OnlineChatTest {

    @Test
    public void heldChatIsClosedAfterSevenMinutes() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // Status "login" marks a logged-in user, the case in which the back dialog offers to hold
        // the chat.
        Screens.call(home.getWebView(), "startOnlineChat", "{\"url\":\"http://127.0.0.1/chat/index.html\",\"status\":\"login\",\"language\":\"EN\"}");
        OnlineChatFragment chat = (OnlineChatFragment) main.getCurrentFragment();
        // The chat's WebView is the first child of the llOnlineChat container rather than a view
        // with its own id.
        WebView page = (WebView) ((LinearLayout) chat.getView().findViewById(R.id.llOnlineChat)).getChildAt(0);
        assertEquals("http://127.0.0.1/chat/index.html", shadowOf(page).getLastLoadedUrl());

        Screens.tap(chat.getView().findViewById(R.id.ivBack));
        Screens.press(R.id.btnCancel); // Hold
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
        // Holding keeps the fragment alive in the background; only the displayed page changes.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ONLINECHAT") != null);

        // Robolectric's paused main looper runs every task due within the seven minutes, including
        // the close timer.
        ShadowLooper.idleMainLooper(7, TimeUnit.MINUTES);
        Screens.idle();
        // The close reaches the chat through a javascript: URL evaluated on the held page, before
        // the fragment is removed.
        assertEquals("javascript:PageMethods.closeSession()", shadowOf(page).getLastEvaluatedJavascript());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ONLINECHAT"));
    }

    @Test
    public void heldChatOpenedAgainWithinSevenMinutesStaysOpen() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        String start = "{\"url\":\"http://127.0.0.1/chat/index.html\",\"status\":\"login\",\"language\":\"EN\"}";
        Screens.call(home.getWebView(), "startOnlineChat", start);
        OnlineChatFragment chat = (OnlineChatFragment) main.getCurrentFragment();
        Screens.tap(chat.getView().findViewById(R.id.ivBack));
        Screens.press(R.id.btnCancel); // Hold

        // Two minutes into the hold, the same start request brings back the held instance instead
        // of a new one.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        Screens.call(home.getWebView(), "startOnlineChat", start);
        assertSame(chat, main.getCurrentFragment());
        // At this point nine minutes have passed since the hold, yet the reopened chat must still
        // be registered under its tag.
        ShadowLooper.idleMainLooper(7, TimeUnit.MINUTES);
        Screens.idle();
        assertSame(chat, main.getSupportFragmentManager().findFragmentByTag("ONLINECHAT"));
    }
}
