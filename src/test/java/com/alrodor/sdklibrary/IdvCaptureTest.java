/*
 * Drives the ID-card capture activities under Robolectric, with the imaging classes shadowed and a
 * camera shadow that feeds frames, and checks which activity each step opens and the result codes
 * passed back up the chain. setUp starts a local server and a themed host activity for each test,
 * and tearDown clears the static engine so a licensed engine set in one test never reaches the
 * next. The helper tutorial sets certificates, starts the tutorial, points the config addresses at
 * the local server and accepts the terms. showCard then feeds the CARD corners until pictures
 * appear in the shared GlobalConfig.bitmaps list, whose size tells the test how far capture has
 * got.
 */
package com.alrodor.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alrodor.sdklibrary.activity.IdvAccountActivity;
import com.alrodor.sdklibrary.activity.IdvCaptureActivity2;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.activity.IdvPreViewActivity;
import com.alrodor.sdklibrary.activity.IdvTutorialActivity;
import com.alrodor.sdklibrary.bean.IDVError;
import com.alrodor.sdklibrary.presenter.IdvFlowLauncher;
import com.alrodor.sdklibrary.util.DeviceWhitelist;
import com.alrodor.sdklibrary.util.EngineHolder;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.view.IDVCaptureView;
import com.mitavik.mobile.rtr.EngineBehindLicence;
import com.mitavik.mobile.testing.FrameFeedingCamera;
import com.mitavik.mobile.uicomponents.CaptureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mitavik.misdk.ShadowCaptureService;
import mitavik.misdk.ShadowDataArray;
import mitavik.misdk.ShadowImagingCoreAPI;
import mitavik.misdk.ShadowLicense;
import server.IdvRoutes;
import server.LivenessRoutes;
import server.StubServer;

/** Card capture from the tutorial to its result, and the embedded capture view, on camera frames made here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"com.mitavik.mobile.rtr", "com.mitavik.mobile.ocr4"},
        shadows = {ShadowDataArray.class, ShadowLicense.class, ShadowImagingCoreAPI.class, ShadowCaptureService.class,
                FrameFeedingCamera.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IdvCaptureTest {
    /** An ID card in the landscape camera frame (640x480): bottom-left, top-left, top-right, bottom-right. */
    private static final Point[] CARD = {new Point(120, 400), new Point(130, 80), new Point(520, 70), new Point(510, 410)};

    // Started anew with port 0 for each test and stopped in tearDown; its baseUrl is what the
    // config addresses are rewritten to.
    private StubServer server;
    // Themed host activity from which the launcher starts the flow; launch reads the next started
    // intent from it.
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Granted on the application shadow before any activity starts, so later permission checks
        // in the flow see both as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        // One back-facing camera as camera 0 with sensor orientation 90, matching the portrait
        // 480x640 surface that showCard gives against the landscape 640x480 frames.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The frame-feeding camera's static state, read later through FrameFeedingCamera.last(),
        // is reset for each test.
        FrameFeedingCamera.reset();
        // tutorial waits for this flag to turn true, so it must start false for that wait to mean
        // the server's settings arrived.
        DeviceWhitelist.enabled = false;
        // The tests count pictures by the size of this shared static list, so leftovers from an
        // earlier test would shift those counts.
        GlobalConfig.bitmaps.clear();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the host's views, and the embedded capture view
        // inflated through its layout inflater, use it.
        controller.get().setTheme(R.style.IdvActivityTheme);
        host = controller.setup().get();
    }

    @After
    public void tearDown() {
        // EngineHolder.engine is static; clearing it keeps the licensed engine of one test from
        // reaching a test that expects the licence error.
        ReflectionHelpers.setStaticField(EngineHolder.class, "engine", null);
        server.stop();
    }

    /** The engine as it is once its licence check has passed (none does here). */
    private static void engineBehindLicence() throws Exception {
        // Written straight into EngineHolder's static field named engine by reflection.
        ReflectionHelpers.setStaticField(EngineHolder.class, "engine", EngineBehindLicence.create(RuntimeEnvironment.getApplication()));
    }

    // Takes the next intent that from started, checks that it targets type, and creates, starts
    // and resumes that activity with it; an empty queue ends the test with an exception.
    private static <T extends Activity> T launch(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms of looper time plus 10 ms of real sleep, so at least about 10
        // s of wall time, letting background replies post to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Checked once more after the loop so a condition never met fails with the message
        // condition.
        assertEquals("condition", true, done.getAsBoolean());
    }

    /** Gives the capture view its preview surface and shows the card until a picture is taken. */
    private static void showCard(CaptureView captureView, BooleanSupplier taken) throws InterruptedException {
        TextureView texture = (TextureView) ((ViewGroup) captureView.findViewById(
                com.mitavik.mobile.uicomponents.R.id.uic_capture_view_texture)).getChildAt(0);
        // Only the first call for a view finds no surface; on the second side the surface is
        // already there, so the listener is told only once, with size 480x640.
        if (texture.getSurfaceTexture() == null) {
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        }
        // Up to 500 rounds of about 20 ms; it stops as soon as taken holds and does not fail by
        // itself if it never does, leaving that to the launch that follows.
        for (int i = 0; i < 500 && !taken.getAsBoolean(); i++) {
            // Looked up every round because no camera may be open yet in the first rounds; a null
            // camera just idles the looper.
            FrameFeedingCamera camera = FrameFeedingCamera.last();
            if (camera != null) {
                // A pending autofocus request is answered with success so capture can go on.
                if (camera.hasRequestedAutoFocus()) {
                    camera.invokeAutoFocusCallback(true, camera.camera());
                }
                // One 640x480 frame with the card at the CARD corners.
                camera.feed(640, 480, CARD);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Runs the certificate step, then the tutorial for transactionId, and returns the tutorial
    // with both terms boxes ticked and Start clicked, so its next started activity is the capture
    // screen.
    private IdvTutorialActivity tutorial(String transactionId) throws Exception {
        IdvFlowLauncher launcher = new IdvFlowLauncher();
        // The certificate is the local server's, as LivenessRoutes builds it for that base URL.
        launcher.startConfigCerts("com.brilalix.com", transactionId, "MBK", "A",
                new java.security.cert.Certificate[]{LivenessRoutes.certificate(server.baseUrl())}, host);
        launch(host, IdvConfigCertsActivity.class);
        launcher.startTutorial("com.brilalix.com", transactionId, "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4",
                "uuid-2", "", host);
        // Must come after startTutorial and before the tutorial activity is built, so the
        // tutorial's requests go to this test's server.
        IdvFlowTest.pointAt(server);
        IdvTutorialActivity tutorial = launch(host, IdvTutorialActivity.class);
        // Start is clicked only once the settings reply has set the whitelist flag.
        await(() -> DeviceWhitelist.enabled);
        ((CheckBox) tutorial.findViewById(R.id.rbTNC)).setChecked(true);
        ((CheckBox) tutorial.findViewById(R.id.rbTNC3)).setChecked(true);
        tutorial.findViewById(R.id.tvStart).performClick();
        return tutorial;
    }

    @Test
    public void capturesFrontAndBackUploadsThemAndAnswers261() throws Exception {
        // Without this the capture screen ends at once with DJ029, as the next test shows.
        engineBehindLicence();
        IdvTutorialActivity tutorial = tutorial("T0101");
        IdvCaptureActivity2 capture = launch(tutorial, IdvCaptureActivity2.class);
        CaptureView camera = capture.findViewById(R.id.cvView);

        // Two bitmaps per side: size 2 once the front is taken, 4 once the back is.
        showCard(camera, () -> GlobalConfig.bitmaps.size() == 2);
        IdvPreViewActivity front = launch(capture, IdvPreViewActivity.class);
        front.findViewById(R.id.tvContinue).performClick();
        // Robolectric does not pass results between activities built separately, so the preview's
        // code and intent are handed to the capture screen by hand.
        shadowOf(capture).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());

        showCard(camera, () -> GlobalConfig.bitmaps.size() == 4);
        IdvPreViewActivity back = launch(capture, IdvPreViewActivity.class);
        // Finish on the back preview uploads in the background, hence the wait before checking its
        // code 529.
        back.findViewById(R.id.tvFinish).performClick();
        await(back::isFinishing);
        assertEquals(529, shadowOf(back).getResultCode());
        shadowOf(capture).receiveResult(back.getIntent(), 529, shadowOf(back).getResultIntent());
        await(capture::isFinishing);
        // Codes travel up the chain: preview 529, capture 264, tutorial 261, each relayed by hand
        // with its result intent.
        assertEquals(264, shadowOf(capture).getResultCode());

        shadowOf(tutorial).receiveResult(capture.getIntent(), 264, shadowOf(capture).getResultIntent());
        await(tutorial::isFinishing);
        assertEquals(261, shadowOf(tutorial).getResultCode());
        Intent result = shadowOf(tutorial).getResultIntent();
        assertEquals("T0101", result.getStringExtra("transactionUniqueID"));
        // The idvFID that the back preview got reaches the tutorial's result unchanged.
        assertEquals(shadowOf(back).getResultIntent().getStringExtra("idvFID"), result.getStringExtra("idvFID"));
        // The 2201 event reaches the server after the results, so it is awaited rather than
        // checked at once.
        await(() -> IdvRoutes.last.events.contains("2201"));
    }

    @Test
    public void engineWithoutLicenceEndsCaptureWithDJ029And262() throws Exception {
        // No engineBehindLicence here, so EngineHolder.engine stays null as tearDown left it.
        IdvTutorialActivity tutorial = tutorial("T0102");
        IdvCaptureActivity2 capture = launch(tutorial, IdvCaptureActivity2.class);
        // The capture screen already holds result 265 right after setup, before any frame is fed.
        assertEquals(265, shadowOf(capture).getResultCode());
        assertEquals("DJ029", shadowOf(capture).getResultIntent().getStringExtra("idvErrorCode"));

        // Relaying 265 makes the tutorial end with 262 and carry the same error code.
        shadowOf(tutorial).receiveResult(capture.getIntent(), 265, shadowOf(capture).getResultIntent());
        await(tutorial::isFinishing);
        assertEquals(262, shadowOf(tutorial).getResultCode());
        assertEquals("DJ029", shadowOf(tutorial).getResultIntent().getStringExtra("idvErrorCode"));
    }

    @Test
    public void embeddedCaptureViewReportsTheCardOrTheLicenceError() throws Exception {
        List<IDVError> errors = new ArrayList<>();
        // Inflated from the account layout with no parent, so its IDVCaptureView is used on its
        // own.
        IDVCaptureView refused = (IDVCaptureView) host.getLayoutInflater().inflate(R.layout.activity_idv_account, null)
                .findViewById(R.id.idView);
        refused.setCallback(new IDVCaptureView.ResultListener() {
            @Override
            public void onSuccess(IDVCaptureView.CaptureResult result) {
            }

            @Override
            public void onFailure(IDVError error) {
                errors.add(error);
            }
        });
        // onFailure has already run by the time setCallback returns, since no engine is set, and
        // DJ029 is its error.
        assertEquals("DJ029", errors.get(0).getCode());

        engineBehindLicence();
        IdvAccountActivity account = Robolectric.buildActivity(IdvAccountActivity.class).setup().get();
        ImageView result = account.findViewById(R.id.ivResult);
        // ivResult starts empty and gets a drawable only once a card picture is ready, which is
        // what the feeding loop below waits for.
        assertNull(result.getDrawable());
        result.performClick();
        IDVCaptureView view = account.findViewById(R.id.idView);
        // The capture view inside the account screen is fed the same way as the capture
        // activity's.
        showCard(view.findViewById(R.id.cvView), () -> result.getDrawable() != null);
        assertNotNull(((BitmapDrawable) result.getDrawable()).getBitmap());
    }
}
