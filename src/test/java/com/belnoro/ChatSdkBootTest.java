/*
 * Checks how the SDK boots and keeps its session state. The application class loads the asset
 * config and tenant timeouts and attaches a float fragment to activities as they open. Init
 * queries the host bridge, and the customer id survives repeat inits until a reset. A page
 * notification triggers a service-time check only for the mortgage page, and the float icon's
 * visibility is saved. Each test gets a fresh stub server from ChatTestSupport.start() and stops
 * it afterwards.
 */
package com.belnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.listener.EGXChatProtocol;
import com.belnoro.chat.ui.fragment.WindowSupportFragment;
import com.belnoro.sdk.http.ChatApi;
import com.lc.commonlib.App;
import com.lc.commonlib.Constant;
import com.lc.commonlib.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ChatRoutes;

@RunWith(RobolectricTestRunner.class)
public class ChatSdkBootTest {
    private ChatRoutes chat;
    /**
     * Records each call on the Watcher below as a name or as name:argument, in call order.
     */
    private final List<String> hostCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        chat = ChatTestSupport.start();
    }

    @After
    public void tearDown() {
        ChatTestSupport.stop();
    }

    @Test
    public void bootFromTheAppLoadsConfigAndTenantTimeoutsAndHooksEveryActivity() throws Exception {
        // The runner builds the app's own application class, so its boot code has already run when
        // the test starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.brilalix.com.base.BaseApplication);
        java.util.Properties config = new java.util.Properties();
        // The ws entry of the bundled egoo_config.properties asset must be what boot put into
        // Constant.WS.
        config.load(RuntimeEnvironment.getApplication().getAssets().open("egoo_config.properties"));
        assertEquals(config.getProperty("ws"), Constant.WS);
        ChatApi.loadClientTimeouts(); // the boot's own call went to the configured address, before the test pointed it here
        // The timeouts arrive asynchronously, so the test waits for the three-minute constant to
        // take the server's value and then expects 600000 for the four-minute one.
        ChatTestSupport.await("tenant timeouts", () -> Constant.TIPS_TIME_THREE_MINUTES == 480000);
        assertEquals(600000, Constant.TIPS_TIME_FOURE_MINUTES);

        FragmentActivity activity = ChatTestSupport.open(FragmentActivity.class, null);
        // The AndroidX activity gets the support-library float fragment under the shared tag.
        ChatTestSupport.await("float fragment", () ->
                activity.getSupportFragmentManager().findFragmentByTag(ConstConfig.FRAGMENT_TAG) instanceof WindowSupportFragment);
        Activity plain = ChatTestSupport.open(Activity.class, null); // a framework (non-AndroidX) screen gets the other float
        ChatTestSupport.await("framework float fragment", () ->
                plain.getFragmentManager().findFragmentByTag(ConstConfig.FRAGMENT_TAG) instanceof com.belnoro.chat.ui.fragment.ChatWindowFragment);
    }

    @Test
    public void hostBridgeAndSessionIdentityOncePerReset() throws Exception {
        // The recording watcher is installed before init so that its calls are logged.
        ChatSDKManager.setChatWatcher(new Watcher());
        Activity activity = ChatTestSupport.open(FragmentActivity.class, null);
        ChatSDKManager.mbaInitOcs(activity, "012", "BRILALIX");
        String first = App.mUser.fromuser;
        // The customer id is fifteen upper-case letters; init also sets bizType to 231 and takes
        // the channel from its argument.
        assertTrue(first.matches("[A-Z]{15}"));
        assertEquals("231", App.mUser.bizType);
        assertEquals("BRILALIX", App.mUser.channel);
        // Init asks the host for its info with request OCS, and the watcher answers with language
        // en.
        assertTrue(hostCalls.contains("getMbaInfo:OCS"));

        // A second init on the same activity keeps the same customer id.
        ChatSDKManager.mbaInitOcs(activity, "012", "BRILALIX");
        assertEquals(first, App.mUser.fromuser);

        // Reset clears the init flag, and the next init creates a new id.
        ChatSDKManager.reset();
        assertFalse(ConstConfig.isInit);
        ChatSDKManager.mbaInitOcs(activity, "012", "BRILALIX");
        assertFalse(first.equals(App.mUser.fromuser));
    }

    @Test
    public void trackedMortgagePageChecksServiceTimeBeforeArmingTheHint() throws Exception {
        Activity activity = ChatTestSupport.open(FragmentActivity.class, null);
        ChatSDKManager.mbaInitOcs(activity, "012", "BRILALIX");
        // The first notification names an account page and the second the mortgage page; only the
        // second asks the work-time endpoint, with channel MORTGAGE.
        ChatSDKManager.notifyMbaMbkpageId(System.currentTimeMillis(), "MBK", "fn7", "/account/home.do");
        ChatSDKManager.notifyMbaMbkpageId(System.currentTimeMillis(), "MBK", "fn8", "/loan/mortgage.do");
        ChatTestSupport.await("service-time check", () -> chat.requests().contains("GET /v1/customer/workTime?{channel=MORTGAGE}"));
        assertEquals("fn8", App.mUser.functionId);
        // Exactly one work-time request across both notifications shows that the account page
        // asked none. The function id of the latest page, fn8, is the one kept.
        assertEquals(1, chat.requests().stream().filter(r -> r.contains("workTime")).count());
    }

    @Test
    public void floatIconShowAndHideAreRemembered() throws Exception {
        // Each call saves its state through SPUtils under chat_float_setting, first hide and then
        // show.
        ChatSDKManager.hide();
        assertEquals("hide", SPUtils.getString("chat_float_setting"));
        ChatSDKManager.show();
        assertEquals("show", SPUtils.getString("chat_float_setting"));
    }

    /**
     * Host bridge that logs every call into hostCalls. Only getMbaInfo and getCertFromMbaSrv
     * answer their callbacks, with language en and a successful certificate.
     */
    private class Watcher implements EGXChatProtocol.AppWatcher {
        @Override public void redirectToMbkFunc(String a, String b, String data) { hostCalls.add("redirect:" + b); }
        @Override public void getMbkAccessToken(String o, String n, EGXChatProtocol.AppCallback cb) { hostCalls.add("getMbkAccessToken"); }
        @Override public void confirmMbkAccessToken(String u, String s, String a, String h, EGXChatProtocol.AppCallback cb) { hostCalls.add("confirm"); }
        @Override public void notifyLoginMbk(String u, String s, String t) { hostCalls.add("notifyLoginMbk"); }
        @Override public void getMbkLgnInfo(String id, EGXChatProtocol.AppCallback cb) { hostCalls.add("getMbkLgnInfo:" + id); }
        @Override public void getMbaInfo(String request, EGXChatProtocol.AppCallback cb) {
            hostCalls.add("getMbaInfo:" + request);
            cb.returnValue("{\"language\":\"en\"}");
        }
        @Override public void notifyMbaAction(Activity a, String x, String name, String extra, EGXChatProtocol.AppCallback cb) { hostCalls.add("action:" + name); }
        @Override public void getCertFromMbaSrv(String id, String host, EGXChatProtocol.AppCallback cb) {
            hostCalls.add("cert");
            cb.returnValue("{\"status\":\"success\",\"cert\":\"c\"}");
        }
    }
}
