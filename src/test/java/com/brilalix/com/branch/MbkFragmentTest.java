package com.brilalix.com.branch;

import static org.junit.Assert.assertTrue;

import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MbkFragmentTest {
    @Test
    public void homePageOpens() throws Exception {
        MainActivity activity = Screens.main();
        assertTrue(activity.getCurrentFragment() instanceof MbkFragment);
    }
}
