/*
 * Exercises the capture activity that authenticators open for user input, using the silent and
 * passcode authenticators and two screens built directly. Each authenticator test starts the SDK
 * with SdkTestSupport.start and calls authenticate with an Events recorder. It then opens the
 * activity that the call started with showCapture, and drives or inspects it while waitFor polls
 * until the recorder sees the outcome. The last two tests build activities straight from an
 * Intent: one checks the saved-language setting, the other the fallback shown when no fragment is
 * named.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.CustomCaptureActivity;
import com.qualevik.sdk.authenticator.capture.PasscodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {

    @Test
    public void captureScreenCompletesThenClosesWhenTheCallerEndsIt() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator silent = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.SILENT);
        String key = UUID.randomUUID().toString();
        Bundle ui = new Bundle();
        // With "ui" set to "true", the silent authenticator still opens a capture screen. The
        // assertion below checks that the screen holds one fragment view.
        ui.putString("ui", "true");
        SdkTestSupport.Events events = new SdkTestSupport.Events();
        silent.authenticate(key, ui, events);
        CaptureActivity screen = SdkTestSupport.showCapture(app);
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.fragment)).getChildCount());
        SdkTestSupport.waitFor(() -> events.message != null);
        // Enrolment reports the key id it was given as its message.
        assertEquals(key, events.message);

        final boolean[] completed = new boolean[1];
        // The screen stays open after the result until the caller ends it with completeCapture.
        // The runnable fires, and the activity is then finishing.
        silent.completeCapture(true, null, () -> completed[0] = true);
        SdkTestSupport.waitFor(() -> completed[0] && screen.isFinishing());
    }

    @Test
    public void cancelClosesTheScreenAndReportsIt() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator passcode = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PASSCODE);
        SdkTestSupport.Events events = new SdkTestSupport.Events();
        passcode.authenticate(UUID.randomUUID().toString(), new Bundle(), events);
        CaptureActivity screen = SdkTestSupport.showCapture(app);
        // Cancelling from the authenticator side, not the screen, must still reach the callback
        // with code 5 and close the activity.
        passcode.cancel();
        SdkTestSupport.waitFor(() -> events.error != -1);
        assertEquals(5, events.error);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFragmentThatCannotBeMadeClosesTheScreenAndReportsIt() throws Exception {
        Application app = SdkTestSupport.start();
        SdkTestSupport.Events events = new SdkTestSupport.Events();
        AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PASSCODE).authenticate(UUID.randomUUID().toString(), new Bundle(), events);
        // Takes the intent that authenticate started and swaps its fragment extra for
        // PasscodeFragment.class, a fragment the activity cannot build. The test expects code 2007
        // and a finishing screen.
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("extra.fragment", PasscodeFragment.class);
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SdkTestSupport.waitFor(() -> events.error != -1);
        assertEquals(2007, events.error);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appCaptureScreenShowsInTheSavedLanguage() {
        // commit writes synchronously, so pref_locale is already saved when the activity is
        // created. The value "TC" must come out as Locale.TAIWAN.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_locale", "TC").commit();
        Intent intent = new Intent().putExtra("extra.id", "x");
        CustomCaptureActivity screen = Robolectric.buildActivity(CustomCaptureActivity.class, intent).setup().get();
        assertEquals(Locale.TAIWAN, screen.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void unknownFragmentShowsNotSupported() {
        // The intent carries only an id and no fragment extra, so the activity has to fall back.
        Intent intent = new Intent().putExtra("extra.id", "x");
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Runs pending main-looper work so the fallback fragment is attached before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup shown = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.fragment)).getChildAt(0);
        // The fallback view's first child must show the generic operation-failed string.
        assertEquals(screen.getString(R.string.authenticator_operation_failed), ((TextView) shown.getChildAt(0)).getText().toString());
    }
}
