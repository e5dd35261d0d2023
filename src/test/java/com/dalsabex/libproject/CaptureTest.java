/*
 * Runs the FRP liveness capture end to end against a StubServer. capture() opens
 * FRPLiveCheckActivity with a request, drops the first activity it starts, and feeds synthetic
 * NV21 frames into its private LivenessDetector. It then waits until a verdict intent is queued.
 * Each test starts the server through FrpTestSupport, which points ApiConfig and the trusted
 * certificates at it, and then varies one thing: the certificate, the upload URL or reachability.
 * The checks cover the verdict extras and, in two tests, the result code and extras the live
 * activity sets after a button on FRPServerActivity is pressed.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalsabex.libproject.activity.FRPLiveCheckActivity;
import com.dalsabex.libproject.activity.FRPServerActivity;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.livelib.config.ApiConfig;
import com.dalsabex.libproject.liveness.LivenessDetector;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.cert.Certificate;


import server.CertificateAccess;
import server.LivenessRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * 64x48 gives an NV21 buffer of 64*48*3/2 = 4608 bytes: 3072 luma bytes followed by 1536
     * chroma bytes.
     */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    /**
     * Every test assigns this before anything can fail, because stop() calls server.stop()
     * unconditionally.
     */
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** A textured frame (a face); odd frames are the inverse, so each one is a movement. */
    private static byte[] frame(int index) {
        // Only the 3072-byte luma plane is written; the chroma half stays zero.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Builds 8x8 pixel squares in a checkerboard; adding index flips each square's
                // parity. For example, pixel (0,0) has (0+0+0)%2 == 0 and is 200 in frame 0, while
                // in frame 1 (0+0+1)%2 == 1 makes it 40.
                boolean light = ((x / 8 + y / 8 + index) % 2) == 0;
                nv21[y * WIDTH + x] = (byte) (light ? 200 : 40);
            }
        }
        return nv21;
    }

    /** Runs a capture behind the licence check and returns the live screen once a verdict screen is shown. */
    private FRPLiveCheckActivity capture() throws Exception {
        FRPLiveCheckActivity live = Robolectric.buildActivity(FRPLiveCheckActivity.class,
                FrpTestSupport.withRequest(FrpTestSupport.request("A"))).setup().get();
        shadowOf(live).getNextStartedActivity();    // the licence refusal; capture starts behind it
        // Read by field name through reflection, so renaming livenessDetector breaks this helper
        // at run time.
        LivenessDetector detector = ReflectionHelpers.getField(live, "livenessDetector");
        for (int i = 0; i < 5; i++) {               // a face, then one movement for each of the 4 actions
            detector.onFrame(frame(i), WIDTH, HEIGHT);
        }
        // The verdict intent is only peeked here and left queued, so callers can still take it
        // with getNextStartedActivity.
        FrpTestSupport.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        return live;
    }

    @Test
    public void capturedFramesAreUploadedCheckedAndPassed() throws Exception {
        server = FrpTestSupport.startServer();
        FRPLiveCheckActivity live = capture();
        Intent verdict = shadowOf(live).getNextStartedActivity();
        assertEquals(FRPServerActivity.class.getName(), verdict.getComponent().getClassName());
        assertTrue(verdict.getBooleanExtra(FRPServerActivity.RESULT_TYPE_EXTRA, false));

        FRPServerActivity screen = Robolectric.buildActivity(FRPServerActivity.class, verdict).setup().get();
        screen.findViewById(R.id.tvSuccess).performClick();
        // Pressing success on the verdict screen sets result code 1281 on the live activity, which
        // is read from the live activity's shadow.
        assertEquals(1281, shadowOf(live).getResultCode());
        Intent result = shadowOf(live).getResultIntent();
        assertTrue(result.getStringExtra("frpFID2").startsWith("F"));
        // Only the shape is checked: the FID starts with "F" and the sequence number has 8
        // characters.
        assertEquals(8, result.getStringExtra("frpSeqNum2").length());
    }

    /** The server's certificate as LivenessRoutes makes it, but with the CN as the subject's only part. */
    private static Certificate certificateWithTheCnAlone(String baseUrl) throws Exception {
        // The subject DN is split at its first comma and the first part kept; for example,
        // "CN=x,O=y" becomes "CN=x". That part becomes the subject of a new self-signed
        // certificate.
        return CertificateAccess.selfSigned(
                LivenessRoutes.certificate(baseUrl).getSubjectX500Principal().getName().split(",")[0]);
    }

    @Test
    public void certificateWhoseSubjectIsTheCnAlonePassesTheCapture() throws Exception {
        server = FrpTestSupport.startServer();
        // Replaces the array FrpTestSupport set, so this certificate is the only one trusted for
        // the capture.
        HttpClientManager.trustedCertificates = new Certificate[]{certificateWithTheCnAlone(server.baseUrl())};
        FRPLiveCheckActivity live = capture();
        assertTrue(shadowOf(live).getNextStartedActivity().getBooleanExtra(FRPServerActivity.RESULT_TYPE_EXTRA, false));
    }

    @Test
    public void uploadAnsweredWithAnErrorPageFailsTheCheck() throws Exception {
        server = FrpTestSupport.startServer();
        // a call the server does not know: it answers with an error text, no <body> in it
        ApiConfig.uploadUrl = server.baseUrl() + LivenessRoutes.PREFIX + "uploadFile";
        FRPLiveCheckActivity live = capture();
        Intent verdict = shadowOf(live).getNextStartedActivity();
        assertFalse(verdict.getBooleanExtra(FRPServerActivity.RESULT_TYPE_EXTRA, true));
        // An upload reply without a body fails with code PJ004.
        assertEquals("PJ004", verdict.getStringExtra("code"));
    }

    @Test
    public void unreachableServerFailsWithTheSequenceCodeAndRetryEndsTheCheck() throws Exception {
        server = FrpTestSupport.startServer();
        // Stopped straight away, so every request to the configured URLs finds nothing listening;
        // @After then calls stop on it again.
        server.stop();
        FRPLiveCheckActivity live = capture();
        Intent verdict = shadowOf(live).getNextStartedActivity();
        assertFalse(verdict.getBooleanExtra(FRPServerActivity.RESULT_TYPE_EXTRA, true));
        // The connection failure shows code PJ014 on the verdict screen.
        assertEquals("PJ014", verdict.getStringExtra("code"));

        FRPServerActivity screen = Robolectric.buildActivity(FRPServerActivity.class, verdict).setup().get();
        screen.findViewById(R.id.tvRestart).performClick();
        assertEquals(1282, shadowOf(live).getResultCode());
        // Retry ends the check with result code 1282 and PJ008, not the PJ014 the verdict showed.
        assertEquals("PJ008", shadowOf(live).getResultIntent().getStringExtra("frpErrorCode"));
    }
}
