/*
 * Tests NortaTo's Launch gate against a StubServer over TLS. Each launch builds a BOCLFModel
 * pointing at the server, and the GoToPageCallback stores the chosen page in page. awaitAny pumps
 * the main looper until a page is chosen or a dialog is showing, so tests can read prompts and
 * press their buttons. await does the same but first confirms a root prompt. setUp resets the
 * recorded root reports and the static rootErrorReported flag, so one test's root report does not
 * affect another. The cases cover version checks, an OS release list, a missing network, root
 * detection and reporting, certificate pinning and the bundled launch config.
 */
package com.nortato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nortato.bean.BOCLFModel;
import com.nortato.bean.Env;
import com.nortato.callback.GoToPageCallback;
import com.nortato.string.LangString;
import com.nortato.utils.BOCLFUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import server.NetCoreRoutes;
import server.StubServer;

/** The launch gate (NortaTo.Launch) against the stand-in server over TLS, pinned to assets/certs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private StubServer server;
    private AppCompatActivity activity;
    /**
     * Stays null until a callback chooses a page; savedVersionOpensHome resets it between its two
     * launches.
     */
    private String page;
    /**
     * Null unless a test sets them; only the page-dialog test points both at HTML assets.
     */
    private String oneBtnHtml, twoBtnHtml;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl then gives the resulting address.
        server = StubServer.startTls(0);
        // The activity is only constructed, with no lifecycle calls.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Default installed version for every test; versionBelowMinimumForcesUpdate lowers it
        // before launching.
        version("6.3.4");
        NetCoreRoutes.ROOT_REPORTS.clear();
        ReflectionHelpers.setStaticField(NortaTo.class, "rootErrorReported", false);
        ReflectionHelpers.setField(NortaTo.getInstance(), "useWebViewDialog", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void version(String name) {
        // The mutable package info lets the test change the versionName that the app reads for its
        // own package.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = name;
    }

    private void launch(StubServer target) throws Exception {
        // The second argument is the store link that the forced-update test expects the opened
        // intent to carry; the report URL is a path on the same server.
        BOCLFModel model = new BOCLFModel(activity, "market://details?id=com.brilalix.com", target.baseUrl(),
                target.baseUrl() + "/launchflow/reportRootErrorCode.do", "com.brilalix.com", "012", "en_US",
                "home.Page", "provision.Page", null, oneBtnHtml, twoBtnHtml);
        NortaTo.getInstance().Launch(model, new GoToPageCallback() {
            @Override
            public void beforeToHome(Activity hostActivity) {
                page = "home";
            }

            @Override
            public void beforeToProvision(Activity hostActivity) {
                page = "provision";
            }
        });
    }

    /** Runs the main looper until a page is chosen or a dialog is up. */
    private AlertDialog awaitAny() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. The network work runs off the main thread, so the
        // loop sleeps between idles to let its posted results arrive.
        for (int i = 0; i < 500 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * As awaitAny, but first confirms the root prompt where the root check finds the host rooted (a su
     * binary on the test machine's PATH counts): the flow goes on after it.
     */
    private AlertDialog await() throws InterruptedException {
        AlertDialog dialog = awaitAny();
        // Only a root prompt is skipped: its positive button lets the flow go on, and the next
        // dialog or page is returned.
        if (dialog != null && message(dialog).startsWith(LangString.root_prompt)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog = awaitAny();
        }
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newVersionPassesChecksDownloadsCertificatesAndOpensProvision() throws Exception {
        launch(server);
        // No dialog at all means every check passed on the way to provision.
        assertNull(await());
        assertEquals("provision", page);
        // The downloaded certificate map has the server's entry, and no domain failed to download.
        assertTrue(NortaTo.getInstance().getCertsMap().containsKey("standin"));
        assertTrue(NortaTo.getInstance().getDownloadFailCertsDomain().isEmpty());
    }

    @Test
    public void savedVersionOpensHome() throws Exception {
        launch(server);
        await();
        // Saving the current version makes the second launch treat it as known, and it opens home
        // instead of provision.
        BOCLFUtils.saveAppVersion(activity);
        page = null;
        launch(server);
        await();
        assertEquals("home", page);
    }

    @Test
    public void versionBelowMinimumForcesUpdate() throws Exception {
        version("5.9.0");
        launch(server);
        AlertDialog dialog = await();
        assertNotNull(dialog);
        assertEquals("This version is no longer supported. Please update the app.", message(dialog));
        // The positive button opens the store link and finishes the activity; no page is chosen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.brilalix.com", opened.getDataString());
        assertTrue(activity.isFinishing());
        assertNull(page);
    }

    @Test
    public void blacklistedOsIsToldThenContinues() throws Exception {
        // Setting Build.VERSION.RELEASE to this release puts the device on the launch's blacklist,
        // as isInBlackList confirms below.
        ShadowBuild.setVersionRelease("5.0.2");
        launch(server);
        AlertDialog dialog = await();
        assertEquals(LangString.os_prompt, message(dialog));
        assertTrue(NortaTo.getInstance().isInBlackList());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await();
        assertEquals("provision", page);
    }

    @Test
    public void noNetworkAfterUpdateAsksToRetry() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(server);
        AlertDialog dialog = await();
        assertEquals(LangString.network_prompt, message(dialog));
        // The prompt offers a retry button.
        assertEquals(LangString.common_retry, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(page);
    }

    @Test
    public void pageDialogButtonRequestRunsItsListenerOnTheMainThread() throws Exception {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // Installing this package makes the root check report the device as rooted, as
        // rootedDeviceIsToldAndReported shows.
        shadowOf(activity.getPackageManager()).installPackage(magisk);
        // With no network, the prompt after the root prompt is the network prompt, which shows
        // that the flow moved on.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With both HTML paths set, the root prompt shows its page in a WebView.
        oneBtnHtml = "file:///android_asset/html/launchflow_confirm_page.html";
        twoBtnHtml = "file:///android_asset/html/launchflow_choice_page.html";
        launch(server);
        AlertDialog rootPrompt = awaitAny();
        // The WebView is the first child of the first child of the dialog's custom panel.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) rootPrompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
        // the WebView asks its client about the page's requests on a thread of its own
        Executors.newSingleThreadExecutor().submit(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            // Only getUrl carries data; the other methods return fixed values.
            @Override public Uri getUrl() { return Uri.parse("apps.callbackapps://confirmBtnClick"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        })).get();
        // The executor's get waits until shouldInterceptRequest returns. awaitAny then pumps the
        // main looper so the button's listener runs, closing the root prompt and moving on to the
        // network prompt.
        AlertDialog networkPrompt = awaitAny();
        assertTrue(networkPrompt != rootPrompt && !rootPrompt.isShowing());
    }

    @Test
    public void serverWithUnpinnedCertificateIsRefused() throws Exception {
        // makeIdentity gives this server a new TLS identity, so the certificate download fails
        // with certs_failed_toupdate and no page is chosen.
        StubServer stranger = StubServer.startTls(0, StubServer.makeIdentity());
        try {
            launch(stranger);
            AlertDialog dialog = await();
            assertEquals(LangString.certs_failed_toupdate, message(dialog));
            assertNull(page);
        } finally {
            // tearDown only stops the shared server, so this one is stopped here even when an
            // assertion fails.
            stranger.stop();
        }
    }

    @Test
    public void rootedDeviceIsToldAndReported() throws Exception {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(activity.getPackageManager()).installPackage(magisk);
        launch(server);
        // awaitAny is used instead of await, because await would confirm the root prompt before
        // the test reads it.
        AlertDialog dialog = awaitAny();
        // The prompt text is followed by a part in parentheses.
        assertTrue(message(dialog).startsWith(LangString.root_prompt + " ("));
        // The report is sent in the background; this waits up to 100 rounds of 20 ms for the
        // server to record it.
        for (int i = 0; i < 100 && NetCoreRoutes.ROOT_REPORTS.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server receives the same code that getRootErrorCode returns for this activity.
        assertEquals(NortaTo.getInstance().getRootErrorCode(activity), NetCoreRoutes.ROOT_REPORTS.get(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await();
        assertEquals("provision", page);
    }

    @Test
    public void launchConfigAssetNamesTheServer() {
        // Reads the bundled config asset for the given keys; the expected base URL host is the
        // local machine.
        Env env = BOCLFUtils.readConfig(activity, "BOCHKLFConfig.json", "CYB", "PROD");
        assertEquals("039", env.getBankId());
        assertEquals("127.0.0.1", BOCLFUtils.getDomainFromValidUrl(env.getAppBaseURL()));
    }
}
