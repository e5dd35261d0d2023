/*
 * Checks the home page's exit path: the portal's ExitAppCallback answer "true" raises a dialog,
 * and confirming it finishes MainActivity.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home page (MBK) and the services its portal asks of the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MbkFragmentTest {

    @Test
    public void portalAsksToExitAndConfirmingLeavesTheApp() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // The object is fetched from the WebView's registered JavaScript interfaces under the name
        // the portal uses.
        Object exit = shadowOf(home.getWebView()).getJavascriptInterface("ExitAppCallback");
        // The bridge's class is not visible to the test, so returnValue is looked up and invoked
        // by reflection; setAccessible lets the call through even if that class is not public.
        java.lang.reflect.Method returnValue = exit.getClass().getMethod("returnValue", String.class);
        returnValue.setAccessible(true);
        returnValue.invoke(exit, "true");
        // The dialog is posted to the main looper, so it shows only after the looper runs.
        Screens.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.press(R.id.btnConfirm);
        assertTrue(main.isFinishing());
    }
}
