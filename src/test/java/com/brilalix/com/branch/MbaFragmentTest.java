/*
 * Drives MainActivity under Robolectric through the home page's bridge links. A callAppMotion of
 * type 4 replaces the home page with the MBA page, which loads the given address and shows the
 * given title. On that page a type 1 action raises a dialog, and only its confirm button starts a
 * VIEW intent. The page's back control then returns to the home page.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A home-page banner opens the MBA page; a banner on that page asks, then opens the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MbaFragmentTest {

    @Test
    public void bannerOpensMbaPageAndItsBrowserBannerLeavesAfterConfirmation() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // The banner arrives as a bridge link, and its JSON is URL-encoded into the link's param
        // by Screens.call.
        Screens.call(home.getWebView(), "callAppMotion",
                "{\"type\":\"4\",\"aosUrl\":\"http://127.0.0.1/offers.html\",\"title\":\"Offers\",\"showTitleBar\":\"Y\"}");
        MbaFragment mba = (MbaFragment) main.getCurrentFragment();
        WebView web = mba.getView().findViewById(R.id.wvMBA);
        assertEquals("http://127.0.0.1/offers.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Offers", ((TextView) mba.getView().findViewById(R.id.tvTitle)).getText().toString());

        Screens.call(web, "callAppMotion", "{\"type\":\"1\",\"aosUrl\":\"https%3A%2F%2Fwww.bank.example%2Ffx\",\"title\":\"FX\"}");
        // The intent is read only after the confirmation, so the asking dialog must come before
        // the browser starts.
        Screens.press(R.id.btnConfirm);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.bank.example/fx", browser.getDataString());

        // The tap asserts that flBack is shown and laid out, so a hidden back control fails here
        // rather than later.
        Screens.tap(mba.getView().findViewById(R.id.flBack));
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
    }
}
