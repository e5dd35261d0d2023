/*
 * Checks the ID-verification activities one at a time under Robolectric, each started by
 * IdvFlowLauncher from a host activity and then built by hand from the intent the host recorded.
 * They run against a local StubServer whose received events and logs are read through
 * IdvRoutes.last. setUp resets the static GlobalConfig and DeviceWhitelist state that the library
 * shares across activities, and starts the server. Tests that reach the server run certificates
 * first, and call pointAt right after each launcher call that reads the config addresses. Each
 * test asserts result codes and the idvErrorCode, idvFID and transactionUniqueID extras, along
 * with what the server received.
 */
package com.alrodor.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alrodor.sdklibrary.activity.IdvCheckIDActivity;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.activity.IdvPreViewActivity;
import com.alrodor.sdklibrary.activity.IdvTNCWebActivity;
import com.alrodor.sdklibrary.activity.IdvWebActivity;
import com.alrodor.sdklibrary.activity.IdvTutorialActivity;
import com.alrodor.sdklibrary.analytics.GaEventRecorder;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.eum.Permissions;
import com.alrodor.sdklibrary.presenter.IdvConfigUrls;
import com.alrodor.sdklibrary.presenter.IdvFlowLauncher;
import com.alrodor.sdklibrary.ui.PermissionCallback;
import com.alrodor.sdklibrary.ui.PermissionFragment;
import com.alrodor.sdklibrary.ui.PermissionRequest;
import com.alrodor.sdklibrary.util.PrefsHelper;
import com.alrodor.sdklibrary.util.DeviceWhitelist;
import com.alrodor.sdklibrary.util.DialogHelper;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.view.ScrollBottomScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


import server.IdvRoutes;
import server.CertificateAccess;
import server.LivenessRoutes;
import server.StubServer;

/** The ID-capture flows as the app's LiveVerificationManager starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IdvFlowTest {
    /**
     * Fresh for each test with port 0 and stopped in tearDown; its baseUrl replaces the default
     * address in IdvConfigUrls.
     */
    private StubServer server;
    private AppCompatActivity host;
    /**
     * One launcher per test; every start method records its intent on host, which launch reads
     * back in order.
     */
    private IdvFlowLauncher launcher;

    @Before
    public void setUp() throws Exception {
        // Starts false so that startTutorial's wait on it means the settings reply came in.
        DeviceWhitelist.enabled = false;
        // Both are static and one test turns immediate sending off, so both are set back before
        // every test.
        GlobalConfig.sendEventsAtOnce = true;
        GlobalConfig.trackingEnabled = true;
        // Queued events and pictures from an earlier test would otherwise reach this test's server
        // or preview.
        GlobalConfig.pendingEvents.clear();
        GlobalConfig.bitmaps.clear();
        server = StubServer.start(0);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.IdvActivityTheme);
        host = controller.setup().get();
        launcher = new IdvFlowLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the certificate step with the given certificates and checks its result code before
     * anything else runs.
     */
    private void certificates(Certificate... certificates) {
        launcher.startConfigCerts("com.brilalix.com", "T0001", "MBK", "A", certificates, host);
        Activity certs = launch(IdvConfigCertsActivity.class);
        // With no certificates, length 0 expects 259; with one, such as the server's own, it
        // expects 258.
        assertEquals(certificates.length == 0 ? 259 : 258, shadowOf(certs).getResultCode());
    }

    /** The launcher has just read IDVConfig.json: its addresses are set to this test's (plain HTTP) server. */
    static void pointAt(StubServer server) throws IllegalAccessException {
        // Every public field of IdvConfigUrls is read as a static String; a field without the
        // default address is written back unchanged.
        for (Field field : IdvConfigUrls.class.getFields()) {
            field.set(null, ((String) field.get(null)).replace("https://127.0.0.1:8080", server.baseUrl()));
        }
    }

    /**
     * Checks that the host's next started intent targets type and builds that activity through
     * setup; each call consumes one intent.
     */
    private <T extends Activity> T launch(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 s of wall time with timed out; each round idles the main looper once
        // and sleeps 10 ms so replies from other threads can post back.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Certificates come first, then the tutorial; the returned activity has its settings loaded
     * but no terms accepted.
     */
    private IdvTutorialActivity startTutorial(String transactionId) throws Exception {
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        launcher.startTutorial("com.brilalix.com", transactionId, "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4",
                "uuid-1", "", host);
        // After startTutorial has read the config and before the tutorial is built and sends its
        // first request.
        pointAt(server);
        IdvTutorialActivity tutorial = launch(IdvTutorialActivity.class);
        // the server's settings are in once the device whitelist is read
        await(() -> DeviceWhitelist.enabled);
        return tutorial;
    }

    @Test
    public void tutorialAgreesToTermsOnlyAfterScrollingToTheirEnd() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0003");
        CheckBox terms = tutorial.findViewById(R.id.rbTNC);
        tutorial.findViewById(R.id.tvTNC).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling after the click runs the posted work before the scroll view is checked for
        // scrollability.
        shadowOf(Looper.getMainLooper()).idle();
        ScrollBottomScrollView scroll = dialog.findViewById(R.id.slView);
        assertTrue(DialogHelper.isScrollable(scroll));

        // Agree before the bottom is reached is ignored: the dialog stays open and the box stays
        // unchecked.
        dialog.findViewById(R.id.tvAgree).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(terms.isChecked());

        // Scrolling by the child's full height reaches the end whatever the viewport height,
        // because ScrollView.scrollTo clamps to the scroll range.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        dialog.findViewById(R.id.tvAgree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(terms.isChecked());
        // Once agreed, the terms link is hidden.
        assertEquals(View.GONE, tutorial.findViewById(R.id.tvTNC).getVisibility());
    }

    @Test
    public void tutorialVideoAndTermsPagesLoadTheirLinks() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0007");
        tutorial.findViewById(R.id.tvPlay).performClick();
        // The intent from the Play click is built into IdvWebActivity by hand, since Robolectric
        // starts no activity itself.
        Intent video = shadowOf(tutorial).getNextStartedActivity();
        WebView videoPage = Robolectric.buildActivity(IdvWebActivity.class, video).setup().get().findViewById(R.id.wbVideo);
        // the server's tutorial link (getParams) replaced the asset's
        assertEquals(server.baseUrl() + "/com/idv/tutorial?language=E", shadowOf(videoPage).getLastLoadedUrl());

        // The terms page is built straight from the tutorial's extras with type 0; only the end of
        // its loaded URL is checked.
        Intent terms = new Intent(tutorial, IdvTNCWebActivity.class).putExtras(tutorial.getIntent()).putExtra("type", "0");
        WebView termsPage = Robolectric.buildActivity(IdvTNCWebActivity.class, terms).setup().get().findViewById(R.id.wbVideo);
        assertTrue(shadowOf(termsPage).getLastLoadedUrl().endsWith("/com/idv/terms?doc=notice&language=E"));
    }

    /** The preview as the capture screen opens it, with front and back (original and cropped) taken. */
    private IdvPreViewActivity preview(IdvTutorialActivity tutorial, int pictures) {
        // Bitmap i is (64+i)x40 with red 40*i, so four pictures get widths 64 to 67 and reds 0,
        // 40, 80 and 120, and no two are alike.
        for (int i = 0; i < pictures; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64 + i, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 90, 160));
            GlobalConfig.bitmaps.add(bitmap);
        }
        // The preview reads the flow's extras, such as PARAMS, from the tutorial's intent.
        Intent intent = new Intent(tutorial, IdvPreViewActivity.class).putExtras(tutorial.getIntent());
        return Robolectric.buildActivity(IdvPreViewActivity.class, intent).setup().get();
    }

    @Test
    public void previewUploadsEncryptedImagesAndCapturesTheId() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0004");
        // Four pictures mean both sides are taken, so Finish is the button shown.
        IdvPreViewActivity preview = preview(tutorial, 4);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tvFinish).getVisibility());
        preview.findViewById(R.id.tvFinish).performClick();
        await(preview::isFinishing);
        // the server opened the three images with the key the preview encrypted for it
        Intent result = shadowOf(preview).getResultIntent();
        // The error message extra serves as the assertion message, so a failed upload shows the
        // reason it got.
        assertEquals(result.getStringExtra("idvErrorMsg"), 529, shadowOf(preview).getResultCode());
        assertTrue(result.getStringExtra("idvFID").startsWith("R"));
        await(() -> IdvRoutes.last.events.contains("2505"));

        // with the ID captured, checking it passes
        launcher.startCheckId("com.brilalix.com", "T0004", "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4", host);
        pointAt(server);
        IdvCheckIDActivity check = launch(IdvCheckIDActivity.class);
        await(check::isFinishing);
        // 535 after a capture, against 536 for a check with no capture in
        // checkIdWithoutCaptureIsRefusedWith536.
        assertEquals(535, shadowOf(check).getResultCode());
        // The success line reaches the server's log after the result, hence the wait.
        await(() -> IdvRoutes.last.logs.contains("checkID success"));
    }

    @Test
    public void closingAsksFirstThenEndsWithDJ001() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0008");
        IdvPreViewActivity preview = preview(tutorial, 2);
        // In the close dialog, Confirm keeps the preview open and Cancel ends it with 530.
        preview.findViewById(R.id.rltClose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertFalse(preview.isFinishing());
        preview.findViewById(R.id.rltClose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(530, shadowOf(preview).getResultCode());

        // On the tutorial, Cancel in the close dialog ends the flow with 262 and DJ001.
        tutorial.findViewById(R.id.rltClose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(262, shadowOf(tutorial).getResultCode());
        assertEquals("DJ001", shadowOf(tutorial).getResultIntent().getStringExtra("idvErrorCode"));
    }

    @Test
    public void failedEventsWaitForTheNextSuccess() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0006");
        // Turned off after the tutorial so that its own events were already sent; only the two
        // events recorded below are affected.
        GlobalConfig.sendEventsAtOnce = false;
        GaEventRecorder recorder = new GaEventRecorder((IdvRequestData) tutorial.getIntent().getSerializableExtra("PARAMS"));
        // With immediate sending off, the failed 2204 is not sent alone: both events arrive, in
        // order, after the 2305 success.
        recorder.recordEvent("2204", 0, false, "DJ031");
        recorder.recordEvent("2305", 1200, true, "DJ000");
        // Waits for exactly two events so that the order check sees both.
        await(() -> IdvRoutes.last.events.size() == 2);
        assertEquals(Arrays.asList("2204", "2305"), IdvRoutes.last.events);
    }

    @Test
    public void cameraPermissionGrantedOrDenied() {
        // PrefsHelper is initialised with the name IDV before any request, since this test starts
        // no flow that would do it.
        PrefsHelper.init(host, "IDV");
        List<String> answers = new ArrayList<>();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied() {
                answers.add("denied");
            }
        };
        String camera = Permissions.CAMERA.getPermission();
        PermissionRequest.with(host).withPermissions(camera).start(callback);
        // The request's fragment is found by this tag and given a denial directly, with request
        // code 4097.
        PermissionFragment fragment = (PermissionFragment) host.getFragmentManager()
                .findFragmentByTag("com/forms/livelib/permission/AbyPermissionFragment");
        fragment.onRequestPermissionsResult(4097, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied"), answers);

        // denied for good: the next request offers the app's settings instead
        PermissionRequest.with(host).withPermissions(camera).start(callback);
        // After that denial a second request shows a dialog rather than calling back, so answers
        // still has one entry.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once the permission is held, the same request calls onGranted, so answers ends as
        // denied, granted.
        shadowOf(host.getApplication()).grantPermissions(camera);
        PermissionRequest.with(host).withPermissions(camera).start(callback);
        assertEquals(Arrays.asList("denied", "granted"), answers);
    }

    @Test
    public void previewRetakesFrontOrBack() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0005");
        // Retake on the back ends with 533 and drops the back pair, leaving 2 of the 4 pictures.
        IdvPreViewActivity back = preview(tutorial, 4);
        back.findViewById(R.id.tvReCap2).performClick();
        assertEquals(533, shadowOf(back).getResultCode());
        assertEquals(2, GlobalConfig.bitmaps.size());

        // Adding 0 pictures leaves the two remaining from the front, so this preview shows
        // Continue; retaking there ends with 532 and empties the list.
        IdvPreViewActivity front = preview(tutorial, 0);
        assertEquals(View.VISIBLE, front.findViewById(R.id.tvContinue).getVisibility());
        front.findViewById(R.id.tvReCap).performClick();
        assertEquals(532, shadowOf(front).getResultCode());
        assertEquals(0, GlobalConfig.bitmaps.size());
    }

    @Test
    public void certificateSetupAnswers258WithCertificatesAnd259Without() throws Exception {
        // Both codes in one test: 258 with this server's certificate, then 259 with none.
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        certificates();
    }

    @Test
    public void checkIdWithoutCaptureIsRefusedWith536() throws Exception {
        // Checking T0002 with no capture made: the server answers DJ105 and the result keeps the
        // transaction id.
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        launcher.startCheckId("com.brilalix.com", "T0002", "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4", host);
        pointAt(server);
        IdvCheckIDActivity check = launch(IdvCheckIDActivity.class);
        await(() -> check.isFinishing());
        assertEquals(536, shadowOf(check).getResultCode());
        Intent result = shadowOf(check).getResultIntent();
        assertEquals("DJ105", result.getStringExtra("idvErrorCode"));
        assertEquals("T0002", result.getStringExtra("transactionUniqueID"));
    }

    @Test
    public void certificateForAnotherServerIsRefusedWithDJ019() throws Exception {
        // A certificate made for another address: the check ends with DJ019 and the server logs
        // nothing, so no request reached it.
        certificates(LivenessRoutes.certificate("http://127.0.0.1:1"));
        launcher.startCheckId("com.brilalix.com", "T0009", "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4", host);
        pointAt(server);
        IdvCheckIDActivity check = launch(IdvCheckIDActivity.class);
        await(check::isFinishing);
        assertEquals(536, shadowOf(check).getResultCode());
        assertEquals("DJ019", shadowOf(check).getResultIntent().getStringExtra("idvErrorCode"));
        assertTrue(IdvRoutes.last.logs.isEmpty());
    }

    @Test
    public void certificateNamedByItsCnAloneIsAccepted() throws Exception {
        // this server's certificate, its subject the CN alone
        String url = server.baseUrl() + "/com";
        certificates(CertificateAccess.selfSigned("CN=" + url.substring(url.indexOf("://") + 3)));
        launcher.startCheckId("com.brilalix.com", "T0010", "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4", host);
        pointAt(server);
        IdvCheckIDActivity check = launch(IdvCheckIDActivity.class);
        await(check::isFinishing);
        // the server was reached: it refuses a check with no capture
        assertEquals("DJ105", shadowOf(check).getResultIntent().getStringExtra("idvErrorCode"));
    }

    @Test
    public void uploadAnsweredWithoutBodyEndsWithDJ015() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0011");
        // an upload address the server has no call for: it answers its plain 404 page
        IdvConfigUrls.fileUploadUrl = server.baseUrl() + "/com/upload";
        IdvPreViewActivity preview = preview(tutorial, 4);
        preview.findViewById(R.id.tvFinish).performClick();
        await(preview::isFinishing);
        // The preview ends with the same 530 as a cancel, but with DJ015 as the error code.
        assertEquals(530, shadowOf(preview).getResultCode());
        assertEquals("DJ015", shadowOf(preview).getResultIntent().getStringExtra("idvErrorCode"));
    }
}
