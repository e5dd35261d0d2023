/*
 * Drives the pattern authenticator by drawing on its PatternCollect view. Enrolment takes the same
 * pattern twice; verification takes it once. draw turns a string of dot digits into a single touch
 * stroke on the view in the last capture screen. The removal test writes both stored pattern forms
 * and checks that removeKeys clears them.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PatternAuthenticatorTest {

    /** Draws the dots (0-8, row by row) in one stroke. */
    private static void draw(String dots) {
        PatternCollect view = (PatternCollect) ((ViewGroup) SdkTestSupport.lastCapture.findViewById(R.id.layout)).getChildAt(0);
        // The view may not have been laid out yet. A 300 by 300 layout gives each cell 100 pixels.
        if (view.getWidth() == 0) {
            view.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        // The loop runs one step past the last dot, so the final event is ACTION_UP on that dot.
        // For "01" this is DOWN on 0, MOVE to 1, then UP on 1.
        for (int i = 0; i <= dots.length(); i++) {
            int cell = dots.charAt(Math.min(i, dots.length() - 1)) - '0';
            // Centre of the cell. Dot 5 is column 2, row 1, so on a 300-pixel view x = 2.5 * 100 =
            // 250 and y = 1.5 * 100 = 150.
            float x = (cell % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (cell / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares one down time, and event times step 1 ms apart, so they form a
            // single gesture.
            MotionEvent event = MotionEvent.obtain(t, t + i, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // Events from obtain come from a pool, so each is recycled after dispatch.
            event.recycle();
        }
    }

    @Test
    public void enrolsPatternTwiceThenVerifiesIt() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator pattern = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PATTERN);
        String key = UUID.randomUUID().toString();

        SdkTestSupport.Events enrol = new SdkTestSupport.Events();
        pattern.authenticate(key, new Bundle(), enrol);
        SdkTestSupport.showCapture(app);
        // Two dots are below the minimum length, so the draw is refused and does not count as a
        // first entry.
        draw("01");          // fewer dots than the minimum: refused
        draw("01258");
        // A differing confirmation discards the first entry, so two matching draws are needed
        // again.
        draw("01256");       // confirmation differs: starts over
        assertNull(enrol.message);
        draw("01258");
        draw("01258");
        SdkTestSupport.waitFor(() -> enrol.message != null);
        assertEquals(key, enrol.message);

        SdkTestSupport.Events verify = new SdkTestSupport.Events();
        pattern.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, new Bundle(), verify);
        SdkTestSupport.showCapture(app);
        // A wrong pattern yields one intermediate result, and the session stays open for the right
        // one.
        draw("0124");
        SdkTestSupport.waitFor(() -> verify.results == 1);
        draw("01258");
        SdkTestSupport.waitFor(() -> verify.keys != null);
        assertArrayEquals(new String[]{key}, verify.keys);
    }

    @Test
    public void removingKeysDeletesBothStoredPatternForms() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator pattern = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PATTERN);
        // a pattern kept from an older version beside the salted one of a later enrolment
        SecureStorage storage = StorageUtils.openStorageFor(app, pattern.getId());
        // Both stored forms are written. removeKeys must clear both, even for a random key id that
        // was never enrolled.
        storage.put("daon.pattern", "01258");
        storage.put("daon.pattern2", "salted");
        assertTrue(pattern.removeKeys(UUID.randomUUID().toString()));
        assertNull(storage.getString("daon.pattern"));
        assertNull(storage.getString("daon.pattern2"));
    }
}
