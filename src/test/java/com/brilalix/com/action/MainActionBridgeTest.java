/*
 * Drives the MBK portal's bridge calls in Robolectric and checks the javascript the app sends back
 * to the page. open() takes the page's link map and the MBK fragment's WebView from the Portal
 * rule, and call() follows one link by id through Portal.follow, whose return value is the page's
 * reply. Replies that arrive later are read with Portal.await by their opening prefix. Helpers
 * answer permission dialogs, collect started intents, look up fragments by tag prefix and tap
 * views. Some tests start TLS servers on port 443 and stop them in finally blocks, and several
 * read route maps that the server package keeps in static fields.
 */
package com.brilalix.com.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.WebView;

import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.MbkFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The MBK portal page's bridge calls, each answered through MainAction as MbkFragment joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MainActionBridgeTest {
    @org.junit.Rule
    public final Portal portal = new Portal();
    /**
     * Maps an id such as "cacheToLocal" to the address of a link on the portal page; every call()
     * looks its link up here.
     */
    private Map<String, String> page;
    /**
     * The MBK fragment's WebView; tests read its shadow for the last loaded URL and the last
     * evaluated javascript.
     */
    private WebView web;

    @Before
    public void open() throws Exception {
        // portal.activity is read only after portal.portal() has returned. A missing "MBK" tag
        // makes the cast below yield null and getWebView() throw a NullPointerException.
        page = portal.portal();
        web = ((MbkFragment) portal.activity.getSupportFragmentManager().findFragmentByTag("MBK")).getWebView();
    }

    /**
     * An id that is not in the map gives page.get a null, which is passed on to Portal.follow
     * unchanged.
     */
    private String call(String id) {
        return Portal.follow(web, page.get(id));
    }

    @Test
    public void localCacheAndFundFlagAreKeptForThePage() {
        // Order matters here: getLocalCache must return what cacheToLocal stored, "HKD,USD"
        // together with an "mbk-" token, and getFundTNCFlag reads the "Y" that setFundTNCFlag
        // wrote just before it.
        assertTrue(call("cacheToLocal").startsWith("javascript:returnCacheResult({"));
        String cached = call("getLocalCache");
        assertTrue(cached, cached.contains("\"cacheData\":\"HKD,USD\"") && cached.contains("\"token\":\"mbk-"));
        call("setFundTNCFlag");
        assertTrue(call("getFundTNCFlag").contains("\"fundTNCFlag\":\"Y\""));
    }

    @Test
    public void fundsAndBranchesAreSearchedInTheDownloadedDatabases() throws Exception {
        // The fund reply comes back later, so it is awaited by its prefix; the filter must keep
        // the equity fund and leave out every entry containing "Bond".
        call("getFundInfo");
        String funds = Portal.await(web, "javascript:returnFundInfo(");
        assertTrue(funds, funds.contains("\"fundNameE\":\"Asia Equity Fund\"") && !funds.contains("Bond"));
        call("getBranchInfo");
        String branches = Portal.await(web, "javascript:returnBranchInfo(");
        assertTrue(branches, branches.contains("\"branchName\":\"Central Branch\"") && branches.contains("\"state\":\"00\""));
        // Granting the contacts permission first lets getContactsData read at once, without the
        // intro dialog that contactsReachThePageOnceAllowed answers through answer(true).
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        org.robolectric.fakes.RoboCursor contacts = new org.robolectric.fakes.RoboCursor(); // the phone's one contact
        contacts.setColumnNames(java.util.Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        contacts.setResults(new Object[][] {{"Chan Tai Man", "91234567"}});
        // After setCursor, the resolver returns this single-row cursor for any query on
        // Phone.CONTENT_URI, so the reply can only hold that one name and number.
        shadowOf(portal.activity.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        call("getContactsData");
        String found = Portal.await(web, "javascript:returnContactsResult(");
        assertTrue(found, found.contains("\"name\":\"Chan Tai Man\"") && found.contains("\"phoneNumber\":\"91234567\""));
        // shows() compares by prefix, so any fragment whose tag begins with "BRANCH" passes.
        call("openNearbyBranch");
        assertTrue(shows("BRANCH"));
    }

    @Test
    public void unknownActionGetsTheNotFoundReply() {
        // The link with id "unknown" must be answered through returnCommonResult with state "98"
        // and the action name transferToMars.
        String reply = call("unknown");
        assertTrue(reply, reply.startsWith("javascript:returnCommonResult({")
                && reply.contains("\"state\":\"98\"") && reply.contains("\"actionName\":\"transferToMars\""));
    }

    @Test
    public void toastsComeBackToThePage() {
        // Only the start of each toast reply is checked; the message text inside the quotes is
        // not.
        assertTrue(call("showFailToast").startsWith("javascript:showFailToast('"));
        assertTrue(call("showSuccessToast").startsWith("javascript:showSuccessToast('"));
    }

    @Test
    public void pushAndDeviceStatusAreReported() throws Exception {
        assertTrue(call("getAppPushStatus").startsWith("javascript:returnAppPushStatusResult({"));
        // commit() writes synchronously, so the device token is already stored when
        // registerDeviceToken is called.
        com.brilalix.com.utils.PreferenceUtil.getPrefs("boc_pref", portal.activity).edit().putString("deviceToken", "dev-1").commit();
        com.brilalix.com.network.ServerApi.getInstance().registerDeviceToken(portal.activity);
        // Registration finishes off this thread; this polls the server's DEVICES map up to 100
        // times, 50 ms apart (about 5 s). It does not fail on its own if the key never appears.
        for (int i = 0; i < 100 && !server.NetCoreRoutes.DEVICES.containsKey("dev-1"); i++) Thread.sleep(50);
        call("updateAppPushStatus");
        String updated = Portal.await(web, "javascript:updateAppPushStatusResult(");
        assertTrue(updated, updated.contains("\"state\":\"00\""));
        // After updateAppPushStatus the server holds status "0" for dev-1, and the next
        // getAppPushStatus reports that same value.
        assertEquals("0", server.NetCoreRoutes.DEVICES.get("dev-1").get("status"));
        assertTrue(call("getAppPushStatus").contains("\"pushStatus\":\"0\""));
        assertTrue(call("getNotificationStatus").contains("\"pushNotificationStatus\":\"Allow\""));
        assertTrue(call("requestNetworkInfo").startsWith("javascript:returnNetworkInfo({"));
        call("keepVibrate");
        assertTrue(shadowOf((android.os.Vibrator) portal.activity.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        // An activity with a MAIN/LAUNCHER filter makes the package manager list this package as a
        // launchable app, which is what isTargetAppExist looks for.
        android.content.ComponentName app = new android.content.ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(portal.activity.getPackageManager()).addActivityIfNotPresent(app);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(portal.activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
        assertTrue(call("isTargetAppExist").contains("\"state\":\"00\""));
        call("goToSettingPage");
        // goToSettingPage must start an activity whose data is the app's own package URI.
        assertEquals("package:com.brilalix.com", shadowOf(portal.activity).getNextStartedActivity().getDataString());
    }

    /** Continue on the intro dialog a first request shows, then the system's answer as the user gives it; returns the dialog. */
    private android.app.Dialog answer(boolean allow) throws InterruptedException {
        // The latest dialog is taken to be the intro. Tapping btnContinue makes the activity
        // request the permission, and the shadow records that request so its code and permissions
        // can be sent back.
        android.app.Dialog intro = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        com.brilalix.com.branch.Screens.tap(intro.findViewById(com.brilalix.com.R.id.btnContinue));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(portal.activity).getLastRequestedPermission();
        // Granting before the callback keeps the app's own permission check in step with the
        // result it is given.
        if (allow) shadowOf(portal.activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A single result is passed, which matches a request for exactly one permission.
        portal.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED});
        // Runs the main-looper work posted by the result, so callers see the dialog state and
        // fragments that follow from it.
        Portal.idle();
        return intro;
    }

    @Test
    public void qrScanOpensTheScannerOnceTheCameraIsAllowed() throws Exception {
        // The call shows the camera intro dialog; once it is answered, the dialog must be gone and
        // the scanner fragment shown.
        call("scanQRCode");
        assertFalse(answer(true).isShowing());
        assertTrue(shows("ATMQRCODE"));
    }

    @Test
    public void qrScanWithTheCameraDeclinedStaysOnThePortal() throws Exception {
        // A decline still closes the intro dialog, but no fragment tagged ATMQRCODE may appear.
        call("scanQRCode");
        assertFalse(answer(false).isShowing());
        assertFalse(shows("ATMQRCODE"));
    }

    @Test
    public void contactsReachThePageOnceAllowed() throws Exception {
        // The cursor is set before the call, because contacts are read only after the permission
        // answer that follows.
        org.robolectric.fakes.RoboCursor contacts = new org.robolectric.fakes.RoboCursor();
        contacts.setColumnNames(java.util.Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        contacts.setResults(new Object[][] {{"Chan Tai Man", "91234567"}});
        shadowOf(portal.activity.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        call("getContactsData");
        answer(true);
        String found = Portal.await(web, "javascript:returnContactsResult(");
        assertTrue(found, found.contains("\"state\":\"00\"") && found.contains("\"name\":\"Chan Tai Man\""));
    }

    @Test
    public void contactsDeclinedAnswersThePageWithTheFailure() throws Exception {
        // No cursor is set here; a declined permission must be answered with state "99".
        call("getContactsData");
        answer(false);
        String reply = Portal.await(web, "javascript:returnContactsResult(");
        assertTrue(reply, reply.contains("\"state\":\"99\""));
    }

    private android.content.Intent started() throws InterruptedException {
        // Polls up to 60 times, idling the main looper and sleeping 50 ms between tries (about 3
        // s), and returns null if nothing starts. getNextStartedActivity takes the intent off the
        // shadow's queue, so each call consumes one started activity.
        for (int i = 0; i < 60; i++) {
            android.content.Intent next = shadowOf(portal.activity).getNextStartedActivity();
            if (next != null) return next;
            Portal.idle();
            Thread.sleep(50);
        }
        return null;
    }

    private boolean shows(String tag) {
        // Fragments without a tag are skipped, and a tag matches when it begins with the given
        // text.
        for (androidx.fragment.app.Fragment f : portal.activity.getSupportFragmentManager().getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith(tag)) return true;
        }
        return false;
    }

    private void install(String pkg) {
        // Registers pkg/pkg.Main with a MAIN/LAUNCHER filter, so package queries see pkg as
        // installed and launchable.
        android.content.ComponentName app = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf(portal.activity.getPackageManager()).addActivityIfNotPresent(app);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(portal.activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
    }

    @Test
    public void fingerprintCallsReachTheTokenPart() throws Exception {
        // The changed-fingerprint check is answered at once with result "false" and an empty error
        // argument.
        assertEquals("javascript:actionCallback('fingerprint','isFingerPrintChanged','{\"result\":\"false\"}','')", call("fpChanged"));
        call("fpDeviceModel");
        // fpDeviceModel starts the auth app's policy-check screen; started() returns that intent
        // without launching it.
        assertEquals("com.telletro.boc.authapp.ui.CheckPolicyActivity", started().getComponent().getClassName());
    }

    /**
     * No licence is verified: the SDK the policy check starts (decoding its authenticators' icons)
     * registers no authenticator and warns of both, and the page is told no authenticator was found.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fingerprintPolicyCheckFindsNoLicensedAuthenticator() throws Exception {
        // It is stopped in the finally block so that port 443 is free for later tests.
        server.StubServer relyingParty = server.StubServer.startTls(443); // the app's setting, https://127.0.0.1
        try {
            call("fpDeviceModel");
            android.content.Intent check = started();
            // Robolectric only records the started intent, so the screen is built from it here.
            // The loop idles up to 200 times, 50 ms apart (about 10 s), until the screen finishes.
            android.app.Activity screen = org.robolectric.Robolectric.buildActivity(com.telletro.boc.authapp.ui.CheckPolicyActivity.class, check).setup().get();
            for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                Portal.idle();
                Thread.sleep(50);
            }
            // The holder's SDK is the instance the screen set up. Its warnings are gathered as
            // codes so the list comparison below checks both which warnings appear and their
            // order.
            com.qualevik.fido.client.sdk.core.IFidoSdk sdk = com.telletro.boc.authapp.http.FidoSdkHolder.getFidoSdk();
            java.util.List<Integer> warnings = new java.util.ArrayList<>();
            for (com.qualevik.fido.client.sdk.core.Error warning : sdk.getInitialiseWarnings()) {
                warnings.add(warning.getCode());
            }
            assertEquals(java.util.Arrays.asList(com.qualevik.fido.client.sdk.core.Error.LICENSE_NOT_VERIFIED.getCode(),
                    com.qualevik.fido.client.sdk.core.Error.LICENSE_NO_AUTHENTICATORS.getCode()), warnings);
            // The SDK counts as initialised despite the warnings, yet it does not know the
            // authenticator id it is asked about.
            assertTrue(sdk.isInitialised() && !sdk.isSdkAuthenticator("D409#0302"));
            // Passes the finished screen's result code and intent back to the portal activity as
            // the result of the started intent. The page then receives checkDeviceModel with
            // AUTHENTICATOR_NOT_FOUND's code as the last argument.
            shadowOf(portal.activity).receiveResult(check, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals("javascript:actionCallback('fingerprint','checkDeviceModel','','"
                    + com.telletro.boc.authapp.model.Error.AUTHENTICATOR_NOT_FOUND.getCode() + "')",
                    Portal.await(web, "javascript:actionCallback('fingerprint','checkDeviceModel'"));
        } finally {
            relyingParty.stop();
        }
    }

    @Test
    public void softTokenCallsReachTheTokenPart() {
        // Each soft-token reply is checked only up to its result. stFlag must also leave offline
        // fingerprint use switched on in AppPreferences.
        assertTrue(call("stRegistered").startsWith("javascript:actionCallback('softToken','checkIsRegisteredFinish','{\"result\":\"false\"}'"));
        assertTrue(call("stFaceId").startsWith("javascript:actionCallback('softToken','checkIsSupportFaceIDFinish'"));
        assertTrue(call("stFlag").startsWith("javascript:actionCallback('softToken','setFingerprintFlagFinish','{\"success\":\"1\"}'"));
        assertTrue(com.telletro.boc.authapp.http.AppPreferences.isOfflineFpAllowed());
    }

    /** The soft token's device check left with Back returns no intent; the page still hears that neither is supported. */
    @Test
    public void softTokenDeviceCheckLeftWithBackIsAnsweredToThePage() throws Exception {
        // The link is built here rather than taken from the page map; its param is URL-encoded
        // JSON naming checkDeviceModel with empty actionData.
        Portal.follow(web, "https://apps.callbackapps/?actionName=softToken&param="
                + java.net.URLEncoder.encode("{\"functionName\":\"checkDeviceModel\",\"actionData\":\"\"}", "UTF-8"));
        android.content.Intent check = started();
        assertEquals("com.telletro.boc.sotp.ui.CheckPolicyActivity", check.getComponent().getClassName());
        // RESULT_CANCELED with a null intent is what leaving with Back delivers; the reply must
        // still say that both features are false, with an empty error.
        shadowOf(portal.activity).receiveResult(check, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("javascript:actionCallback('softToken','checkDeviceModelFinish','{\"supportFido\":\"false\",\"hasFingerPrint\":\"false\"}','')",
                Portal.await(web, "javascript:actionCallback('softToken','checkDeviceModelFinish'"));
    }

    @Test
    public void checkBeforeLoginRefusesARootedDevice() {
        // With this root-tool package installed as a launchable app, checkBeforeLogin must fail
        // with failedType "rooted".
        install("com.topjohnwu.magisk");
        String reply = call("checkBeforeLogin");
        assertTrue(reply, reply.contains("\"state\":\"99\"") && reply.contains("\"failedType\":\"rooted\""));
    }

    @Test
    public void identityCheckOpensTheIdvPage() {
        // startOCR must add a fragment whose tag begins with IDV_CHECK_ID.
        call("startOCR");
        assertTrue(shows("IDV_CHECK_ID"));
    }

    @Test
    public void navigationCallsDriveTheScreen() throws Exception {
        // Each call is checked through the state it leaves on the activity. isReadyCallFunc must
        // leave the left drawer open.
        call("isReadyCallFunc");
        assertTrue(portal.activity.getLeftMenu().isDrawerOpen());
        call("showLeftMenu");
        call("updateLoginStatus");
        call("setStatusBarColor");
        // setStatusBarColor paints statusBarView with a ColorDrawable of this color.
        assertEquals(android.graphics.Color.parseColor("#C01F2E"), ((android.graphics.drawable.ColorDrawable)
                portal.activity.findViewById(com.brilalix.com.R.id.statusBarView).getBackground()).getColor());
        call("changeLang");
        // changeLang saves "zh_CN" as the app language.
        assertEquals("zh_CN", com.brilalix.com.utils.LanguageUtil.getSavedLanguage(portal.activity));
        call("showOverlay");
        assertTrue(portal.activity.isOverlayShown());
        assertTrue(call("backToMBK").contains("\"actionName\":\"backToMBK\""));
        call("changeOrientation");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, portal.activity.getRequestedOrientation());
        // displayErrorPage loads a bundled asset page whose name begins error_noreceived_.
        call("displayErrorPage");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/html/error_noreceived_"));
        // The home page loads later, so this polls up to 100 times, 50 ms apart, for the URL
        // buildMainPageUrl gives.
        call("appReloadHomePage");
        String home = portal.activity.getBaseApplication().buildMainPageUrl();
        for (int i = 0; i < 100 && !home.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Portal.idle();
            Thread.sleep(50);
        }
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void chatAsksThePageForItsAccessToken() {
        // A one-element array lets the lambda store the token value that the callback receives.
        final String[] answer = new String[1];
        // The watcher is read by reflection from ChatSDKManager's static mWatcher field.
        com.belnoro.chat.listener.EGXChatProtocol.AppWatcher watcher = org.robolectric.util.ReflectionHelpers
                .getStaticField(com.belnoro.chat.ChatSDKManager.class, "mWatcher");
        // Asking for a token makes the app evaluate getMbkAccessToken('OCS','r1') on the page. The
        // returnMbkAccessToken link then carries the page's answer back to this callback.
        watcher.getMbkAccessToken("OCS", "r1", value -> answer[0] = value);
        Portal.idle();
        assertEquals("javascript:getMbkAccessToken('OCS','r1')", shadowOf(web).getLastEvaluatedJavascript());
        call("returnMbkAccessToken");
        assertTrue(answer[0], answer[0].contains("\"accessToken\":\"mbk-"));
    }

    @Test
    public void collectedPromotionsAreCountedByTheServer() throws Exception {
        // One favourite promotion is stored in the local database; closing the DAO before the call
        // lets the app read the saved row.
        com.brilalix.com.db.model.FavoritePromotionData data = new com.brilalix.com.db.model.FavoritePromotionData();
        data.setPromotionID("P1");
        data.setType("card");
        data.setExpireDate("2099-12-31");
        com.brilalix.com.db.branch.FavoritePromotionDao dao = new com.brilalix.com.db.branch.FavoritePromotionDao(portal.activity);
        dao.saveOrUpdate(data);
        dao.close();
        call("getPromoAmounts");
        String reply = Portal.await(web, "javascript:returnPromoAmounts(");
        // Expects the server to count "1" promotion, matching the single row saved above.
        assertTrue(reply, reply.contains("\"count\":\"1\"") && reply.contains("\"state\":\"00\""));
    }

    @Test
    public void qrCodeIsMadeAndShared() throws Exception {
        String reply = call("createQRCode");
        // The reply has the form returnX({...}); the JSON between the first "(" and the last ")"
        // holds the base64 PNG, whose width must be 240.
        String image = com.alibaba.fastjson.JSON.parseObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')'))).getString("image");
        byte[] png = android.util.Base64.decode(image, android.util.Base64.DEFAULT);
        assertEquals(240, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // With the camera already granted, scanQRCode shows the scanner without going through the
        // intro dialog.
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        call("scanQRCode");
        assertTrue(shows("ATMQRCODE"));
        call("shareContent");
        // shareContent must start a chooser intent.
        android.content.Intent chooser = started();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void qrCodeWithTextIsSharedAsAPicture() throws Exception {
        // Granting storage lets the picture be written; portal.sharedFile() returns the bytes that
        // were shared. The expected height is 80 + 240 + 80 = 400.
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("shareQRCodeAndText");
        byte[] png = portal.sharedFile();
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, picture.getHeight()); // the 240 code with 80 above and below, its text beside it
        assertTrue(picture.getWidth() > 360);
    }

    @Test
    public void linkedImageIsDownloadedAndShared() throws Exception {
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shared bytes must equal the server's file app/fps/intro_en1.png, which shows the
        // image was downloaded byte for byte.
        call("shareImage");
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(
                new java.io.File(server.StubServer.dataDir(), "app/fps/intro_en1.png").toPath()), portal.sharedFile()));
    }

    @Test
    public void pdfDialogShowsTheDocumentOffersDownloadOnlyWhenAllowedAndCloses() throws Exception {
        android.app.Dialog viewOnly = pdfDialog("openPdfDialogViewOnly"); // canDownload "false"
        // The download frame is hidden when downloading is not allowed; tapping the "Close" text
        // must then dismiss the dialog.
        assertFalse(viewOnly.findViewById(com.brilalix.com.R.id.flDownload).isShown());
        tap(viewOnly, "Close");
        assertFalse(viewOnly.isShowing());

        android.app.Dialog dialog = pdfDialog("openPdfDialog"); // canDownload "true"
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(com.brilalix.com.R.id.flDownload).isShown());
    }

    @Test
    public void overlayShowsItsPageUntilClosed() throws Exception {
        // The overlay dialog must carry the title "Data policy", load the given address in its
        // WebView and close when flClose is tapped.
        call("showOverlayByUrl");
        android.app.Dialog overlay = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Data policy", ((android.widget.TextView) overlay.findViewById(com.brilalix.com.R.id.tvTitle)).getText().toString());
        assertEquals("http://127.0.0.1/overlay/policy.html", shadowOf((WebView) overlay.findViewById(com.brilalix.com.R.id.wvOverlay)).getLastLoadedUrl());
        com.brilalix.com.branch.Screens.tap(overlay.findViewById(com.brilalix.com.R.id.flClose));
        assertFalse(overlay.isShowing());
    }

    /** Follows the link and waits for the dialog to show the document, a sheet a page. */
    private android.app.Dialog pdfDialog(String link) throws Exception {
        // Every shown dialog is scanned, and the last one holding a pdfView is kept. If none holds
        // one, dialog stays null.
        call(link);
        android.app.Dialog dialog = null;
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(com.brilalix.com.R.id.pdfView) != null) dialog = shown;
        }
        com.brilalix.com.widget.pdfviewer.PDFView pdf = dialog.findViewById(com.brilalix.com.R.id.pdfView);
        // Polls up to 100 times, 50 ms apart, until the PDFView has a child, then requires exactly
        // one child.
        for (int i = 0; i < 100 && pdf.getChildCount() == 0; i++) {
            Portal.idle();
            Thread.sleep(50);
        }
        assertEquals(1, pdf.getChildCount());
        return dialog;
    }

    /** A finger on the word the dialog shows: down and up at its middle. */
    private static void tap(android.app.Dialog dialog, String word) {
        // Searches the whole decor view for views with this text. Exactly one must match, so the
        // tap cannot hit the wrong view; the idle then runs the resulting click.
        android.view.View root = dialog.getWindow().getDecorView();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, word, android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the word " + word, 1, found.size());
        com.brilalix.com.branch.Screens.touch(found.get(0));
        Portal.idle();
    }

    /** The phone's media player, as the host plays it: reads the source it is given and plays it for its length. */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo player(org.robolectric.shadows.util.DataSource source) {
        // The URL is read by reflection from the DataSource's private dataSource field. For a
        // readable source the duration is frames * 1000 / frame rate, so 16000 frames at 8000 Hz
        // gives 2000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(0, 0);
        String url = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            javax.sound.sampled.AudioInputStream sound = javax.sound.sampled.AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(in));
            info.duration = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
        } catch (Exception e) { // a source it cannot read fails as soon as it plays
            // An unreadable source gets a 1000 ms length, with an I/O error scheduled 1 ms after
            // playback starts.
            info.duration = 1000;
            info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        }
        return info;
    }

    @Test
    public void captchaVoiceIsPlayedFromTheBankHost() throws Exception {
        // From here on, each MediaPlayer data source is described by player(), so the captcha
        // audio is actually fetched and measured.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(MainActionBridgeTest::player);
        server.StubServer bank = server.StubServer.startTls(443); // https://m.bank.example: the hosts file's 127.0.0.1
        try {
            call("playCaptchaVoice");
            // Advances the main looper's clock by one second, so the player's scheduled events and
            // the page reply run before the reply is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            String reply = shadowOf(web).getLastEvaluatedJavascript();
            assertTrue(reply, reply.startsWith("javascript:returnPlayCaptchaVoiceResult(") && reply.contains("\"state\":\"00\""));
        } finally {
            bank.stop();
        }
    }

    @Test
    public void voiceRecognitionAsksForTheMicrophone() throws Exception {
        // The microphone request first shows its intro dialog; answer(false) continues through it
        // and declines.
        call("startVoiceRecg");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(answer(false).isShowing()); // the main activity's own request: its intro closes on the answer
    }

    @Test
    public void pdfIsFetchedFromTheServerAndShown() throws Exception {
        // The reply names openPdfFile at once; the fetch itself is confirmed by polling the
        // server's DOCUMENTS for terms.pdf, up to 100 times 50 ms apart.
        assertTrue(call("openPdfFile").contains("\"actionName\":\"openPdfFile\""));
        assertTrue(shows("PDFVIEWER"));
        for (int i = 0; i < 100 && !server.AppBridgeRoutes.DOCUMENTS.contains("terms.pdf"); i++) {
            Portal.idle();
            Thread.sleep(50);
        }
        assertTrue(server.AppBridgeRoutes.DOCUMENTS.contains("terms.pdf"));
    }

    @Test
    public void callbackAppOpensTheCallingApp() throws Exception {
        call("callbackApp");
        // callbackApp must start an activity whose data begins with the partner callback URI and
        // an "mbk-" reference.
        assertTrue(started().getDataString().startsWith("partnerapp://callback/done?ref=mbk-"));
    }

    @Test
    public void calendarEventIsHandedToTheCalendar() throws Exception {
        // A calendar activity accepting ACTION_EDIT with the default category and the event item
        // MIME type gives updateCalendarEvent a handler. The intent it starts must carry the title
        // "Branch visit".
        android.content.ComponentName calendar = new android.content.ComponentName("com.android.calendar", "com.android.calendar.Edit");
        shadowOf(portal.activity.getPackageManager()).addActivityIfNotPresent(calendar);
        android.content.IntentFilter edit = new android.content.IntentFilter(android.content.Intent.ACTION_EDIT);
        edit.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        edit.addDataType("vnd.android.cursor.item/event");
        shadowOf(portal.activity.getPackageManager()).addIntentFilterForActivity(calendar, edit);
        assertTrue(call("updateCalendarEvent").contains("\"state\":\"00\""));
        assertEquals("Branch visit", started().getStringExtra(android.provider.CalendarContract.Events.TITLE));
    }

    @Test
    public void calendarEventIsDeletedAndAnUnreadableIdAnswered() {
        // With both calendar permissions granted, delCalendarEvent deletes event 987654 directly,
        // and the resolver shadow records the deleted URI.
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        call("delCalendarEvent");
        assertTrue(shadowOf(portal.activity.getContentResolver()).getDeletedUris()
                .contains(android.net.Uri.parse("content://com.android.calendar/events/987654")));
        // A link whose event id cannot be read must be answered with state "99", still carrying an
        // "mbk-" token.
        String reply = call("delCalendarEventUnknown");
        assertTrue(reply, reply.startsWith("javascript:returnDelCalendarEventResult({") && reply.contains("\"state\":\"99\"")
                && reply.contains("\"token\":\"mbk-"));
    }

    @Test
    public void chequeImageIsSelectedShownAndDeleted() throws Exception {
        // selectPhoto returns the id of the stored image. Both links carry the percent-encoded
        // ${appFileId} placeholder, which is replaced with that id.
        String fileId = portal.selectPhoto(web, page.get("selectFile"));
        String big = Portal.follow(web, page.get("getBigImage").replace("%24%7BappFileId%7D", fileId));
        // The large image is returned as base64 data with its slashes JSON-escaped.
        assertTrue(big, big.startsWith("javascript:returnGetBigImageResult({") && big.contains("\"imageData\":\"\\/9j\\/"));
        String deleted = Portal.follow(web, page.get("deleteFile").replace("%24%7BappFileId%7D", fileId));
        assertTrue(deleted, deleted.contains("\"state\":\"00\"") && deleted.contains(fileId));
        // After the deletion, the compressed file can no longer be found by its id.
        assertEquals(null, com.brilalix.com.utils.fileprovider.ImageSelector.getCompressedFile(portal.activity, fileId));
    }

    @Test
    public void chequePdfIsUploadedToVss() throws Exception {
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                // browseUploadCheque starts the document picker; started() takes that intent so
                // its result can be sent back later.
                call("browseUploadCheque");
        android.content.Intent chooser = started();
        java.io.File pdf = new java.io.File(portal.activity.getCacheDir(), "cheque.pdf");
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 cheque 0042".getBytes("UTF-8"));
        // Registering the provider under this authority lets the content URI resolve, and
        // registerInputStream serves the saved PDF bytes for it.
        org.robolectric.Robolectric.setupContentProvider(com.brilalix.com.branch.QrScannersTest.Album.class, "com.example.album");
        android.net.Uri document = android.net.Uri.parse("content://com.example.album/cheque.pdf"); // the document picker's answer
        shadowOf(portal.activity.getContentResolver()).registerInputStream(document, new java.io.FileInputStream(pdf));
        server.StubServer vss = server.StubServer.startTls(443); // https://upload.example: the hosts file's 127.0.0.1
        try {
            // Delivering the picked URI starts the upload to the TLS server on port 443.
            shadowOf(portal.activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                    new android.content.Intent().setData(document));
            // the page's upload style (bill payment) picks the page the reply names
            String reply = Portal.await(web, "javascript:actionCallback('echeque/billpayment/openwith',");
            assertTrue(reply, reply.startsWith("javascript:actionCallback('echeque/billpayment/openwith',"));
            // The reply has the form actionCallback('name','{...}'); the JSON lies between the
            // first ",'" and the last "')".
            com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(reply.substring(reply.indexOf(",'") + 2, reply.lastIndexOf("')")));
            // returnCode "0" means success, and vssReturnStr is the key under which the server
            // stored the uploaded bytes in UPLOADS.
            assertEquals(reply, "0", result.getString("returnCode"));
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(pdf.toPath()),
                    server.NetCoreRoutes.UPLOADS.get(result.getString("vssReturnStr"))));
        } finally {
            vss.stop();
        }
    }

    @Test
    public void chequeWithoutSavedContentIsAnsweredAsAFailedUpload() throws Exception {
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        call("browseUploadCheque");
        org.robolectric.Robolectric.setupContentProvider(com.brilalix.com.branch.QrScannersTest.Album.class, "com.example.album");
        android.net.Uri document = android.net.Uri.parse("content://com.example.album/cheque"); // a name without .pdf, and nothing saved from another app
        shadowOf(portal.activity.getContentResolver()).registerInputStream(document, new java.io.ByteArrayInputStream("%PDF-1.4 cheque 0043".getBytes("UTF-8")));
        // The picker intent is taken and answered in one step; no upload server runs in this test,
        // and the reply must carry returnCode "1".
        shadowOf(portal.activity).receiveResult(started(), android.app.Activity.RESULT_OK, new android.content.Intent().setData(document));
        String reply = Portal.await(web, "javascript:actionCallback('echeque/billpayment/openwith',");
        assertTrue(reply, reply.startsWith("javascript:actionCallback('echeque/billpayment/openwith',") && reply.contains("\"returnCode\":\"1\""));
    }

    private void answer(String object, String value) throws Exception {
        // Calls returnValue on the javascript object registered under this name, by reflection,
        // the way the page would answer; setAccessible allows the call even if the class is not
        // public.
        Object bridge = shadowOf(web).getJavascriptInterface(object);
        java.lang.reflect.Method returnValue = bridge.getClass().getMethod("returnValue", String.class);
        returnValue.setAccessible(true);
        returnValue.invoke(bridge, value);
        Portal.idle();
    }

    @Test
    public void pageAnswersThroughTheJavascriptObjects() throws Exception {
        // Open mode 1 is set before registerCheckCall, which makes the app load a javascript URL
        // asking the page through CheckCallback.
        portal.activity.getBaseApplication().setOpenMode(1);
        ((MbkFragment) portal.activity.getSupportFragmentManager().findFragmentByTag("MBK")).getWebManager().registerCheckCall();
        Portal.idle();
        assertEquals("javascript:CheckCallback.returnValue(typeof canCallAction!='undefined');", shadowOf(web).getLastLoadedUrl());
        // Four answers in order: three "true" and then "v1,zh,portal". After them the app must
        // evaluate changeContentByMenu for echeque/receive/aos with retryType 'N'.
        for (String value : new String[]{"true", "true", "true", "v1,zh,portal"}) answer("CheckCallback", value);
        assertEquals("javascript:changeContentByMenu('echeque/receive/aos', {retryType:'N'})", shadowOf(web).getLastEvaluatedJavascript());
        // The latest dialog is remembered, so answering ExitAppCallback with "true" must show a
        // new dialog that differs from it.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        answer("ExitAppCallback", "true");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() != before
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
