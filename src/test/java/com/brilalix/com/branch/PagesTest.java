/*
 * Opens pages over the home page by tag through Screens.open, which calls
 * MainActivity.showFragment and idles the main looper. The menu-id-not-found page loads its
 * English asset and closes when its WebView follows the bridge's finishThePage link. The
 * teach-image page shows one image and is dismissed by a tap on it. It also stores "Y" under the
 * preference key passed as function.key.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pages MainActivity opens over the home page: menu id not found, teach images. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PagesTest {

    @Test
    public void menuIdNotFoundPageClosesThroughItsLink() throws Exception {
        MainActivity main = Screens.main();
        // An empty Bundle is enough: the page needs no arguments to pick its asset.
        BaseFragment page = Screens.open(main, "NOTFOUNDID", new Bundle());
        WebView web = page.getView().findViewById(R.id.wvNotFoundId);
        assertEquals("file:///android_asset/html/menu_id_not_found_en.html", shadowOf(web).getLastLoadedUrl());
        // The link goes through the WebView client's shouldOverrideUrlLoading, as a tap in the
        // page would.
        Screens.follow(web, "https://apps.callbackapps/?actionName=finishThePage");
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
    }

    @Test
    public void teachImageShowsOnceAndTapDismissesIt() throws Exception {
        MainActivity main = Screens.main();
        Bundle args = new Bundle();
        // The value of function.key becomes the SharedPreferences key that marks this teach image
        // as seen.
        args.putString("function.key", "home");
        BaseFragment page = Screens.open(main, "SHOWTEACHIMAGE", args);
        ViewPager pager = page.getView().findViewById(R.id.vpShowImage);
        // The key "home" yields exactly one image in the pager.
        assertEquals(1, pager.getAdapter().getCount());
        pager.findViewById(R.id.ivImage).performClick();
        Screens.idle();
        assertEquals("Y", SharedPreferencesUtil.getPreference("home", String.class));
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
    }
}
