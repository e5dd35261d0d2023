package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.FullScreenPromotion;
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
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve();
        main = Screens.main();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullScreenPromotionFromTheServerShowsAndLeadsToMobileBanking() throws Exception {
        ServerApi.getInstance().loadFullScreenPromotion(main, new FullScreenPromotionCallback(main) {
            @Override
            public void onResponse(Object response) {
                main.getApplication2().setFullScreenPromotion((FullScreenPromotion) response);
            }
        });
        Screens.until(() -> main.getApplication2().getFullScreenPromotion() != null, 5000);
        main.navigateTo("SHOWPROMIMAGE");
        Screens.idle();
        BaseFragment page = main.getCurrentFragment();
        ViewPager pager = page.getView().findViewById(R.id.vpShowImage);
        assertEquals(1, pager.getAdapter().getCount());
        TextView bottom = pager.findViewById(R.id.btnBottom);
        assertEquals("Close", bottom.getText().toString());
        bottom.performClick();
        Screens.idle();
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
        assertNull(main.getApplication2().getFullScreenPromotion());
    }
}
