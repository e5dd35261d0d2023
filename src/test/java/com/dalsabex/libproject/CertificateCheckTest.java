/*
 * Covers certificate handling in the FRP library. certificateResult has a bare host activity call
 * LiveBuilder.configCertsArray, takes the FRPConfigCertsActivity start it asked for with request
 * code 1283, creates that activity and returns the result code it set. A non-empty array gives
 * 1284 and an empty one gives 1285. The second test trusts only a certificate made for another
 * base URL and runs a LivenessTask against the live server, expecting error PJ012.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalsabex.libproject.activity.FRPConfigCertsActivity;
import com.dalsabex.libproject.api.LiveBuilder;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.http.callback.VerifyCallback;
import com.dalsabex.libproject.http.task.LivenessTask;
import com.dalsabex.libproject.model.basebean.BaseResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.cert.Certificate;

import server.LivenessRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CertificateCheckTest {

    private int certificateResult(Certificate[] certificates) {
        // A fresh host on each call ensures the next started-for-result intent belongs to this
        // call.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new LiveBuilder().configCertsArray("com.brilalix.com", "T1", "EWA", "A", certificates, host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1283, started.requestCode);
        FRPConfigCertsActivity check = Robolectric.buildActivity(FRPConfigCertsActivity.class, started.intent).setup().get();
        return shadowOf(check).getResultCode();
    }

    @Test
    public void certificatesPresentGive1284AndNoneGive1285() throws Exception {
        // The certificate is made for an address nothing listens on; only the array's being
        // non-empty matters for this result.
        assertEquals(1284, certificateResult(new Certificate[]{LivenessRoutes.certificate("http://127.0.0.1:1")}));
        assertEquals(1285, certificateResult(new Certificate[0]));
    }

    @Test
    public void requestToAServerNoCertificateNamesIsRefused() throws Exception {
        StubServer server = FrpTestSupport.startServer();
        try {
            // Overrides the certificate startServer trusted for the server's real base URL, so the
            // server is named by no trusted certificate.
            HttpClientManager.trustedCertificates = new Certificate[]{LivenessRoutes.certificate("http://127.0.0.1:1")};
            final String[] failure = new String[1];
            // The callback records either "passed" or the error code, so the wait below ends on
            // success as well as on failure.
            new LivenessTask(null, FrpTestSupport.request("A"), new VerifyCallback() {
                @Override
                public void onSuccess(BaseResponseBean result) {
                    failure[0] = "passed";
                }

                @Override
                public void onFailure(String errorCode, String errorMessage) {
                    failure[0] = errorCode;
                }
            }).execute();
            FrpTestSupport.waitFor(() -> failure[0] != null);
            assertEquals("PJ012", failure[0]);
        } finally {
            server.stop();
        }
    }
}
