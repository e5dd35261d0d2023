package com.brilalix.com.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.NotFoundIdFragment;
import com.brilalix.com.branch.OnlineChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The chat page's calls (OnlineChatAction) and the menu-not-found page's call (NotFoundIdAction). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PageActionsBridgeTest {
    @org.junit.Rule
    public final Portal portal = new Portal();

    /**
     * Returns the first attached fragment of the given type, or null when none is attached, which
     * menuNotFoundPageClosesItself relies on.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : portal.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static WebView web(BaseFragment fragment) {
        return firstWebView(fragment.getView());
    }

    /**
     * Searches depth-first in child order. It returns the view itself if it is a WebView,
     * otherwise the first WebView found among its descendants, or null for a non-WebView leaf or a
     * tree with no WebView.
     */
    private static WebView firstWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = firstWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void chatPageKeepsTheSessionAndReloads() throws Exception {
        MbkFragment mbk = (MbkFragment) portal.activity.getSupportFragmentManager().findFragmentByTag("MBK");
        Portal.follow(mbk.getWebView(), portal.portal().get("startOnlineChat"));
        WebView chat = web(find(OnlineChatFragment.class));
        String room = Portal.loaded(chat);
        assertTrue(room, room.contains("/abkchat/room"));
        Map<String, String> page = portal.links(room);
        Portal.follow(chat, page.get("keepAbkSession"));
        // The session keep-alive is answered on the MBK portal's WebView, not on the chat's.
        assertEquals("javascript:refreshSessionTimeOut()", shadowOf(mbk.getWebView()).getLastEvaluatedJavascript());
        // Loads a blank page first so the reload is visible: the last loaded URL changes from
        // about:blank back to the room address.
        chat.loadUrl("about:blank");
        Portal.follow(chat, page.get("appReloadHomePage"));
        // The reload lands later, so this idles the looper and sleeps up to 100 times 50 ms until
        // the URL moves off about:blank.
        for (int i = 0; i < 100 && "about:blank".equals(shadowOf(chat).getLastLoadedUrl()); i++) {
            Portal.idle();
            Thread.sleep(50);
        }
        assertEquals(room, shadowOf(chat).getLastLoadedUrl());
    }

    @Test
    public void menuNotFoundPageClosesItself() throws Exception {
        portal.activity.showFragment("NOTFOUNDID", new android.os.Bundle());
        Portal.idle();
        NotFoundIdFragment notFound = find(NotFoundIdFragment.class);
        WebView web = web(notFound);
        String asset = Portal.loaded(web).substring("file:///android_asset/".length());
        String html;
        try (InputStream in = portal.activity.getAssets().open(asset)) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        // Takes the first href containing apps.callbackapps; the pattern excludes quotes, so the
        // match stops at the end of the attribute.
        Matcher link = Pattern.compile("href=\"([^\"]*apps\\.callbackapps[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        Portal.follow(web, link.group(1));
        // Following the callback link removes the fragment.
        assertNull(find(NotFoundIdFragment.class));
    }
}
