/*
 * Robolectric tests for the app's own start screens and its main activity: the walkthrough pager,
 * the FPS intro and promotion screens, taking in a shared PDF, the session timeout dialog and a
 * language change. Each test builds an activity, clicks its views and idles the main looper. It
 * then checks the intent the screen started and whether the screen is finishing. Received files
 * pass through the AppEvent singleton, so tests clear it before reading it back. Before each test
 * the activity stack is emptied and AndroidKeyStoreStandIn is installed.
 */
package com.brilalix.com.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.Screens;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.LanguageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

import server.StubServer;

/** The start's own screens and the main shell: walkthrough, a shared PDF, session timeout, language change. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {

    @Before
    public void noScreenOpen() {
        // The stack's list can be null before any screen has registered, so it is only cleared
        // when present. An emptied stack makes each test start with no screen counted as open.
        if (ActivityStack.getInstance().getActivities() != null) {
            ActivityStack.getInstance().getActivities().clear();
        }
        qualevik.keystore.AndroidKeyStoreStandIn.install();
    }

    @Test
    public void walkthroughHasThreePagesAndItsLastOpensFpsRegistration() {
        // Forces English so that text resources resolve the same way in every run.
        LanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        OperateActivity walkthrough = Robolectric.buildActivity(OperateActivity.class).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.vpOperate);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the third and last of the three pages, because the pager counts from 0.
        pager.setCurrentItem(2);
        // Idling lets the pager create and lay out the page it moved to before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The last child is taken to be page 2, the page the move added most recently.
        View last = pager.getChildAt(pager.getChildCount() - 1);
        View register = last.findViewById(R.id.btnConfirm);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        assertLeftForFpsRegistration(walkthrough);
    }

    /** The screen has given way to MainActivity, asking it for the FPS registration page. */
    private static void assertLeftForFpsRegistration(android.app.Activity screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // read only once.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The extra is compared whole, leading '&' included, because MainActivity is handed it as
        // a query fragment.
        assertEquals("&actionKey=abkFPSRegister", next.getStringExtra("fps_action.key"));
        assertTrue(screen.isFinishing());
    }

    /** The screen forms of the FPS intro and promotion (the app's own flows open their page forms: PromotionsTest). */
    @Test
    public void fpsIntroShowsFourServerPagesAndItsLastLeadsHome() throws Exception {
        LanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // holding its port for later tests.
        StubServer server = Screens.serve();
        try {
            FPSIntroPageActivity intro = Robolectric.buildActivity(FPSIntroPageActivity.class).setup().get();
            ViewPager pager = intro.findViewById(R.id.vpFpsIntroPage);
            // The default offscreen limit of 1 would keep only the neighbours of the current page.
            // A limit of 3 keeps all four pages as children, with child index matching page index.
            pager.setOffscreenPageLimit(3); // all four pages in place, in order
            Screens.idle();
            assertEquals(4, pager.getChildCount());
            ImageView image = pager.getChildAt(0).findViewById(R.id.ivImage);
            // the server's page image (9:16) in place of the bundled default (square)
            Screens.until(() -> image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth(), 5000);
            assertTrue(image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth());
            int[] shown = new int[4];
            for (int i = 0; i < 4; i++) {
                shown[i] = pager.getChildAt(i).findViewById(R.id.btnRight).getVisibility();
            }
            // Only the fourth page shows its right button; the first three keep theirs INVISIBLE,
            // so they still take up layout space.
            assertArrayEquals(new int[]{View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE}, shown);
            pager.getChildAt(3).findViewById(R.id.btnRight).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
            assertTrue(intro.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fpsPromotionsSetUpButtonAsksHomeForFpsRegistration() {
        FPSPromotionActivity promotion = Robolectric.buildActivity(FPSPromotionActivity.class).setup().get();
        promotion.findViewById(R.id.btnRight).performClick();
        assertLeftForFpsRegistration(promotion);
    }

    @Test
    public void sharedPdfIsKeptAndOpensTheChosenChequePageInTheRunningApp() throws Exception {
        // The smallest byte sequence that still has a PDF header, catalog, trailer and end marker.
        // The test compares it byte for byte after the round trip.
        byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("US-ASCII");
        Uri attachment = Uri.parse("content://com.example.mail.attachments/1");
        // Registering the provider under the URI's authority makes the resolver's display-name
        // query reach Attachments.query. The registered stream supplies the file's bytes.
        Robolectric.setupContentProvider(Attachments.class, attachment.getAuthority());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(attachment, () -> new ByteArrayInputStream(pdf));
        Intent share = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/pdf");

        // the app is not running: the start opens it, with the file kept for the portal
        ReceiveFileUriActivity receive = Robolectric.buildActivity(ReceiveFileUriActivity.class, share).setup().get();
        assertEquals(LoadingActivity.class.getName(), shadowOf(receive).getNextStartedActivity().getComponent().getClassName());
        assertEquals("pdf", AppEvent.getInstance().getType());
        assertEquals("statement.pdf", AppEvent.getInstance().getPdfName());
        // For a content URI, getPdfPath holds the file's content as NO_WRAP Base64, not a path.
        // Decoding it must give back the exact bytes sent.
        assertArrayEquals(pdf, Base64.decode(AppEvent.getInstance().getPdfPath(), Base64.NO_WRAP));

        // the app is running: the user picks the cheque deposit, and the portal is told to open it
        AppEvent.getInstance().clearData();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView portal = ((MbkFragment) main.get().getCurrentFragment()).getWebView();
        // Reports, as the portal page would, that the page is ready and has a left menu before the
        // second share arrives.
        Screens.call(portal, "isReadyCallFunc", "{\"isReady\":\"Y\",\"hasLeftMenu\":\"Y\"}");
        receive = Robolectric.buildActivity(ReceiveFileUriActivity.class, share).setup().get();
        // When the app is already running, the share shows a popup for picking a destination. The
        // test takes the most recent one and picks the cheque deposit.
        PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choice.getContentView().findViewById(R.id.tvCheque).performClick();
        Intent next = shadowOf(receive).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent is delivered to the MainActivity that already exists, as the system does for
        // a running task, instead of building a new activity.
        main.newIntent(next);
        Screens.idle();
        String js = shadowOf(portal).getLastEvaluatedJavascript();
        // The JavaScript is passed as the failure message, so a mismatch shows what the portal was
        // actually sent.
        assertTrue(js, js.contains("changeContentByMenu('echeque/receive/aos'"));
    }

    @Test
    public void sharedFileFromTheAppsOwnDataIsNotTaken() {
        // a path that leads back into the app's data folder, and one on shared storage
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "../shared_prefs/app_config.name.xml");
        File shared = new File(Environment.getExternalStorageDirectory(), "Download/statement.pdf");
        AppEvent.getInstance().clearData();
        Robolectric.buildActivity(ReceiveFileUriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))).setup();
        assertEquals("pdf", AppEvent.getInstance().getType());
        // The type is still recorded as pdf, but no path is stored for a file inside the app's
        // data.
        assertNull(AppEvent.getInstance().getPdfPath());
        Robolectric.buildActivity(ReceiveFileUriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))).setup();
        // For a file URI on shared storage, getPdfPath holds the plain path, not Base64 content.
        assertEquals(shared.getPath(), AppEvent.getInstance().getPdfPath());
    }

    @Test
    public void sharedFileWithoutADisplayNameIsKeptUnderItsType() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII");
        Uri file = Uri.parse("content://com.example.files/1");
        Robolectric.setupContentProvider(Unnamed.class, file.getAuthority());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(file, () -> new ByteArrayInputStream(pdf));
        ReceiveFileUriActivity receive = Robolectric.buildActivity(ReceiveFileUriActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/pdf")).setup().get();
        assertEquals(LoadingActivity.class.getName(), shadowOf(receive).getNextStartedActivity().getComponent().getClassName());
        // With no display name, the name is built as "unknown." followed by the MIME type, giving
        // "unknown.application/pdf".
        assertEquals("unknown.application/pdf", AppEvent.getInstance().getPdfName());
        assertArrayEquals(pdf, Base64.decode(AppEvent.getInstance().getPdfPath(), Base64.NO_WRAP));
    }

    /** A provider that has no display name for its file. */
    public static class Unnamed extends Attachments {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // A single row whose only value is null, so the display-name lookup finds a row but no
            // name in it.
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    /** The sending app's attachment provider (its content is the stream registered for its URI). */
    public static class Attachments extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded; it keeps no state of its own.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"statement.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PDF type, whatever its path.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sessionTimeoutAsksAndLanguageChangeIsKept() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shows the dialog directly instead of waiting for the session to run out.
        main.showTimeoutDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.timeout_msg),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());

        // "TW" is saved as the locale "zh_TW", while the application object keeps the short code
        // as given.
        main.updateLanguage("TW");
        assertEquals("zh_TW", LanguageUtil.getSavedLanguage(main));
        assertEquals("TW", main.getBaseApplication().getLanguage());
    }
}
