package com.alrodor.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.alrodor.sdklibrary.activity.IdvCheckIDActivity;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.presenter.IdvFlowLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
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
