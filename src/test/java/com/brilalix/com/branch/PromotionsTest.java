/*
 * Covers the full-screen promotion and the FPS intro and promotion pages. Each test starts a TLS
 * server through Screens.serve and a fresh MainActivity. The server's data is loaded into the
 * BaseApplication by calling ServerApi with a callback that stores the response. The test then
 * polls until that value appears. Pages opened by tag with navigateTo are then driven by their
 * buttons. The tests check that each path ends on the home page and leaves the expected state
 * behind.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.brilalix.com.bean.IntroPageBean;
import com.brilalix.com.network.callback.IntroPageCallback;
import com.brilalix.com.utils.SharedPreferencesUtil;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.bean.FullScreenPromotion;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.FullScreenPromotionCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

/** The full-screen promotion the server offers, and the FPS intro and promotion pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PromotionsTest {
    /**
     * Started before each test and stopped after it, so no test sees another's server.
     */
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // serve starts the server on a free port and points the app's domain and menu path at it.
        server = Screens.serve();
        main = Screens.main();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The callback only stores the response; until waits up to 5000 ms for the stored promotion,
     * since the request completes off the test thread.
     */
    private void loadPromotion() throws Exception {
        ServerApi.getInstance().loadFullScreenPromotion(main, new FullScreenPromotionCallback(main) {
            @Override
            public void onResponse(Object response) {
                main.getBaseApplication().setFullScreenPromotion((FullScreenPromotion) response);
            }
        });
        Screens.until(() -> main.getBaseApplication().getFullScreenPromotion() != null, 5000);
    }

    @Test
    public void homePageOpensThePromotionUnlessThePushOpenedTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadPromotion();
        // Each Screens.main() builds a new activity, which decides at start-up from the stored
        // promotion and the AppEvent type whether to open the promotion.
        AppEvent.getInstance().setType("push");
        assertTrue(Screens.main().getCurrentFragment() instanceof MbkFragment);
        // An empty type means an ordinary launch, so the same stored promotion now opens
        // PromotionFragment.
        AppEvent.getInstance().setType("");
        assertTrue(Screens.main().getCurrentFragment() instanceof PromotionFragment);
    }

    @Test
    public void fullScreenPromotionFromTheServerShowsAndLeadsToMobileBanking() throws Exception {
        loadPromotion();
        // The promotion page reads the promotion stored in the application, so it must be loaded
        // first.
        main.navigateTo("SHOWPROMIMAGE");
        Screens.idle();
        BaseFragment page = main.getCurrentFragment();
        ViewPager pager = page.getView().findViewById(R.id.vpShowImage);
        assertEquals(1, pager.getAdapter().getCount());
        TextView bottom = pager.findViewById(R.id.btnBottom);
        // With one image the bottom button reads "Close".
        assertEquals("Close", bottom.getText().toString());
        bottom.performClick();
        Screens.idle();
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
        // Closing the promotion also clears it from the application, so it is not shown again.
        assertNull(main.getBaseApplication().getFullScreenPromotion());
    }

    @Test
    public void fpsIntroFromTheServerEndsOnTheHomePageAndFpsPromotionReturnsThere() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The FPS intro content comes from loadBbaGuide and is stored as the application's intro
        // page.
        ServerApi.getInstance().loadBbaGuide(main, new IntroPageCallback(main) {
            @Override
            public void onResponse(Object response) {
                main.getBaseApplication().setIntroPage((IntroPageBean) response);
            }
        });
        Screens.until(() -> main.getBaseApplication().getIntroPage() != null, 5000);
        main.navigateTo("FPSINTROPAGE");
        Screens.idle();
        ViewPager pager = main.getCurrentFragment().getView().findViewById(R.id.vpFpsIntroPage);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Start", ((TextView) pager.findViewById(R.id.btnTop)).getText().toString());
        // Skip leaves the intro at once, even with pages left to show.
        TextView skip = pager.findViewById(R.id.btnRight);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        Screens.idle();
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
        // Leaving the intro records the version string "6.3.4" under operate_version_name.key.
        assertEquals("6.3.4", SharedPreferencesUtil.getPreference("operate_version_name.key", String.class));

        main.navigateTo("FPSPROMOTION");
        Screens.idle();
        // btnLeft on the FPS promotion goes back to the home page without registering.
        main.getCurrentFragment().getView().findViewById(R.id.btnLeft).performClick();
        Screens.idle();
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
    }

    /** The FPS promotion's set-up button: the home page loads on the FPS registration. */
    @Test
    public void fpsPromotionSetUpOpensTheRegistrationOnTheHomePage() throws Exception {
        // The home page builds its URL from domainUrl, so it must name the portal host before the
        // button is pressed.
        AppConstants.domainUrl = AppConstants.domainOverride; // the portal host, as the launch sets it
        main.navigateTo("FPSPROMOTION");
        Screens.idle();
        main.getCurrentFragment().getView().findViewById(R.id.btnRight).performClick();
        Screens.idle();
        WebView home = ((MbkFragment) main.getCurrentFragment()).getWebView();
        // The home page's load is asynchronous; the test waits until its last loaded URL carries
        // the FPS registration action key.
        Screens.until(() -> String.valueOf(shadowOf(home).getLastLoadedUrl()).endsWith("&actionKey=abkFPSRegister"), 5000);
        // The URL is the assertion's message, so a failure shows what was loaded instead.
        assertTrue(shadowOf(home).getLastLoadedUrl(), shadowOf(home).getLastLoadedUrl().endsWith("&actionKey=abkFPSRegister"));
    }
}
