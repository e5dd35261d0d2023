package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The home page (MBK) and the services its portal asks of the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MbkFragmentTest {

    private static String lastJs(MbkFragment home) {
        return shadowOf(home.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void portalAsksToExitAndConfirmingLeavesTheApp() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Object exit = shadowOf(home.getWebView()).getJavascriptInterface("ExitAppCallback");
        java.lang.reflect.Method returnValue = exit.getClass().getMethod("returnValue", String.class);
        returnValue.setAccessible(true);
        returnValue.invoke(exit, "true");
        Screens.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.press(R.id.btnConfirm);
        assertTrue(main.isFinishing());
    }

    @Test
    public void calendarEventGoesToTheCalendarApp() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Intent edit = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new android.content.pm.ActivityInfo();
        calendarApp.activityInfo.packageName = "com.android.calendar";
        calendarApp.activityInfo.name = "EditEvent";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(edit, calendarApp);
        Screens.call(home.getWebView(), "updateCalendarEvent",
                "{\"title\":\"Fund review\",\"beginTime\":\"1767225600000\",\"endTime\":\"1767229200000\",\"token\":\"t1\"}");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("Fund review", started.getStringExtra("title"));
        assertEquals(1767225600000L, started.getLongExtra("beginTime", 0));
        assertTrue(lastJs(home).contains("returnUpdateCalendarEventResult") && lastJs(home).contains("\"state\":\"00\""));
    }

    /** The phone's contacts, as the contacts provider would serve them. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Chan Tai Man", "91234567"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsAreHandedToThePortal() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Screens.main();
        final MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "getContactsData", "{\"token\":\"c1\"}");
        Screens.until(() -> lastJs(home) != null && lastJs(home).contains("returnContactsResult"), 3000);
        assertTrue(lastJs(home).contains("Chan Tai Man") && lastJs(home).contains("91234567"));
    }

    @Test
    public void fundAndBranchSearchRunOnTheDownloadedDatabases() throws Exception {
        StubServer server = Screens.serve();
        try {
            MainActivity main = Screens.main();
            final MbkFragment home = (MbkFragment) main.getCurrentFragment();
            Screens.call(home.getWebView(), "getFundInfo", "{\"keyword\":\"Equity\",\"token\":\"f1\"}");
            Screens.until(() -> lastJs(home) != null && lastJs(home).contains("returnFundInfo"), 5000);
            assertTrue(lastJs(home).contains("Asia Equity Fund") && lastJs(home).contains("Hong Kong Equity Fund"));
            assertTrue(!lastJs(home).contains("Global Bond Fund"));

            Screens.call(home.getWebView(), "getBranchInfo", "{\"keyword\":\"Wan Chai\",\"token\":\"b1\"}");
            Screens.until(() -> lastJs(home).contains("returnBranchInfo"), 5000);
            assertTrue(lastJs(home).contains("Wan Chai Branch") && !lastJs(home).contains("Mong Kok Branch"));
        } finally {
            server.stop();
        }
    }
}
