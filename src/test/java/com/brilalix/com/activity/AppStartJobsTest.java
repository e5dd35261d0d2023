package com.brilalix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.LanguageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start's own screens and the main shell: walkthrough, session timeout, language change. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {

    @Before
    public void noScreenOpen() {
        if (ActivityStack.getInstance().getActivities() != null) {
            ActivityStack.getInstance().getActivities().clear();
        }
        qualevik.keystore.AndroidKeyStoreStandIn.install();
    }

    @Test
    public void walkthroughHasThreePagesAndItsLastOpensFpsRegistration() {
        LanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        OperateActivity walkthrough = Robolectric.buildActivity(OperateActivity.class).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.vpOperate);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View last = pager.getChildAt(pager.getChildCount() - 1);
        View register = last.findViewById(R.id.btnConfirm);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        Intent next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("&actionKey=abkFPSRegister", next.getStringExtra("fps_action.key"));
        assertTrue(walkthrough.isFinishing());
    }

    @Test
    public void sessionTimeoutAsksAndLanguageChangeIsKept() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTimeoutDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.timeout_msg),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());

        main.updateLanguage("TW");
        assertEquals("zh_TW", LanguageUtil.getSavedLanguage(main));
        assertEquals("TW", main.getApplication2().getLanguage());
    }
}
