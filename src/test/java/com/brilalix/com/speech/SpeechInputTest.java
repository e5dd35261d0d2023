/*
 * Drives the home page's voice search through its WebView bridge. Calling startVoiceRecg creates a
 * SpeechRecognizer, whose results the Robolectric shadow delivers as the platform would. The first
 * hypothesis must then appear in Screens.events as a key_call_handle_asr_in_mbk event. A second
 * startVoiceRecg call shows a dialog, and tapping its ivClose control must dismiss it.
 */
package com.brilalix.com.speech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The portal's voice search: the recognizer's result, handed in as the platform would, reaches the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class SpeechInputTest {

    @Test
    public void recognisedSpeechGoesToTheHomePage() throws Exception {
        // RECORD_AUDIO is granted before the main activity exists, so no permission check along
        // the path is refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Screens.main();
        List<String> events = Screens.events();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "startVoiceRecg", "{\"language\":\"en\",\"dialect\":\"en\",\"token\":\"v1\"}");
        // Taken right after the bridge call, so this is the recognizer that call created.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        // Two hypotheses are given; the expected event carries only the first, "exchange rate".
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("exchange rate", "exchange rates")));
        shadowOf(recognizer).triggerOnResults(results);
        Screens.idle();
        assertTrue(events.toString(), events.contains("key_call_handle_asr_in_mbk=exchange rate"));

        // A new token starts a second recognition, after which the latest dialog is the voice
        // dialog checked below.
        Screens.call(home.getWebView(), "startVoiceRecg", "{\"language\":\"en\",\"dialect\":\"en\",\"token\":\"v2\"}");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Screens.tap(dialog.findViewById(R.id.ivClose));
        assertFalse(dialog.isShowing());
    }
}
