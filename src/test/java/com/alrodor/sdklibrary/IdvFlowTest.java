package com.alrodor.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alrodor.sdklibrary.activity.IdvCheckIDActivity;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.activity.IdvPreViewActivity;
import com.alrodor.sdklibrary.activity.IdvTutorialActivity;
import com.alrodor.sdklibrary.presenter.IdvFlowLauncher;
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

import java.security.cert.Certificate;
import java.util.function.BooleanSupplier;

import server.LivenessRoutes;
import server.StubServer;

/** The ID-capture flows as the app's LiveVerificationManager starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IdvFlowTest {
    private StubServer server;
    private AppCompatActivity host;
    private IdvFlowLauncher launcher;

    @Before
    public void setUp() throws Exception {
        DeviceWhitelist.enabled = false;
        GlobalConfig.bitmaps.clear();
        server = StubServer.start(8080);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.IdvActivityTheme);
        host = controller.setup().get();
        launcher = new IdvFlowLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void certificates(Certificate... certificates) {
        launcher.startConfigCerts("com.brilalix.com", "T0001", "MBK", "A", certificates, host);
        Activity certs = launch(IdvConfigCertsActivity.class);
        assertEquals(certificates.length == 0 ? 259 : 258, shadowOf(certs).getResultCode());
    }

    private <T extends Activity> T launch(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private IdvTutorialActivity startTutorial(String transactionId) throws Exception {
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        launcher.startTutorial("com.brilalix.com", transactionId, "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4",
                "uuid-1", "", host);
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
        shadowOf(Looper.getMainLooper()).idle();
        ScrollBottomScrollView scroll = dialog.findViewById(R.id.slView);
        assertTrue(DialogHelper.isScrollable(scroll));

        dialog.findViewById(R.id.tvAgree).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(terms.isChecked());

        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        dialog.findViewById(R.id.tvAgree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(terms.isChecked());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tvTNC).getVisibility());
    }

    /** The preview as the capture screen opens it, with front and back (original and cropped) taken. */
    private IdvPreViewActivity preview(IdvTutorialActivity tutorial, int pictures) {
        for (int i = 0; i < pictures; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64 + i, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 90, 160));
            GlobalConfig.bitmaps.add(bitmap);
        }
        Intent intent = new Intent(tutorial, IdvPreViewActivity.class).putExtras(tutorial.getIntent());
        return Robolectric.buildActivity(IdvPreViewActivity.class, intent).setup().get();
    }

    @Test
    public void previewUploadsEncryptedImagesAndCapturesTheId() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0004");
        IdvPreViewActivity preview = preview(tutorial, 4);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tvFinish).getVisibility());
        preview.findViewById(R.id.tvFinish).performClick();
        await(preview::isFinishing);
        // the server opened the three images with the key the preview encrypted for it
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals(result.getStringExtra("idvErrorMsg"), 529, shadowOf(preview).getResultCode());
        assertTrue(result.getStringExtra("idvFID").startsWith("R"));
    }

    @Test
    public void previewRetakesFrontOrBack() throws Exception {
        IdvTutorialActivity tutorial = startTutorial("T0005");
        IdvPreViewActivity back = preview(tutorial, 4);
        back.findViewById(R.id.tvReCap2).performClick();
        assertEquals(533, shadowOf(back).getResultCode());
        assertEquals(2, GlobalConfig.bitmaps.size());

        IdvPreViewActivity front = preview(tutorial, 0);
        assertEquals(View.VISIBLE, front.findViewById(R.id.tvContinue).getVisibility());
        front.findViewById(R.id.tvReCap).performClick();
        assertEquals(532, shadowOf(front).getResultCode());
        assertEquals(0, GlobalConfig.bitmaps.size());
    }

    @Test
    public void certificateSetupAnswers258WithCertificatesAnd259Without() throws Exception {
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        certificates();
    }

    @Test
    public void checkIdWithoutCaptureIsRefusedWith536() throws Exception {
        certificates(LivenessRoutes.certificate(server.baseUrl()));
        launcher.startCheckId("com.brilalix.com", "T0002", "OPEN", "MBK", "A", "E", "HKID", "98765432", "6.3.4", host);
        IdvCheckIDActivity check = launch(IdvCheckIDActivity.class);
        await(() -> check.isFinishing());
        assertEquals(536, shadowOf(check).getResultCode());
        Intent result = shadowOf(check).getResultIntent();
        assertEquals("DJ105", result.getStringExtra("idvErrorCode"));
        assertEquals("T0002", result.getStringExtra("transactionUniqueID"));
    }
}
