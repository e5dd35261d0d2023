/*
 * Checks the SDK's UI screens directly, with the SDK initialised at the start of each test. The
 * chooser tests start ChooseAuthenticatorActivity with the sets as a JSON string extra, then read
 * the activity's result code and intent. The transaction test runs a TransactionDisplayer on a
 * host activity. displayTransaction starts DisplayTransactionActivity for result, and the test
 * builds that screen from the started intent and clicks a button. The screen's result then goes
 * back through processActivityResult, which ends in the callback.
 */
package com.qualevik.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.ChooseAuthenticatorActivity;
import com.qualevik.fido.client.sdk.ui.DisplayTransactionActivity;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class FidoScreensTest {

    @Test
    public void chooseAuthenticatorReturnsTheTappedSet() throws Exception {
        FidoTestSupport.initialisedSdk();
        // One set holding one AAID, passed as JSON text rather than as an array.
        Intent intent = new Intent().putExtra(ChooseAuthenticatorActivity.EXTRA_AUTHENTICATOR_SETS, "[[\"D409#0302\"]]");
        ChooseAuthenticatorActivity activity = Robolectric.buildActivity(ChooseAuthenticatorActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view_authenticatorsets);
        // The Robolectric list has no child views until populated; position 0 is the only set.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The chosen set comes back as a string array of its AAIDs.
        assertArrayEquals(new String[] { "D409#0302" },
                shadow.getResultIntent().getStringArrayExtra(ChooseAuthenticatorActivity.EXTRA_CHOSEN_AUTHENTICATOR_SET));
    }

    @Test
    public void chooseAuthenticatorCancelReturnsCancelled() throws Exception {
        FidoTestSupport.initialisedSdk();
        Intent intent = new Intent().putExtra(ChooseAuthenticatorActivity.EXTRA_AUTHENTICATOR_SETS, "[[\"D409#0302\"]]");
        ChooseAuthenticatorActivity activity = Robolectric.buildActivity(ChooseAuthenticatorActivity.class, intent).setup().get();
        activity.findViewById(R.id.choose_authenticator_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void displayedTransactionIsConfirmedOrCancelled() throws Exception {
        FidoTestSupport.initialisedSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The request code 7 is passed again to processActivityResult below.
        TransactionDisplayer displayer = new TransactionDisplayer(host, 7);
        Transaction transaction = new Transaction();
        transaction.contentType = "text/plain";
        // The content is UTF-8 text in URL-safe Base64 without padding; the screen shows it
        // decoded, as the assertion below checks.
        transaction.content = Base64.getUrlEncoder().withoutPadding().encodeToString("Pay 10 EUR to Bob".getBytes(StandardCharsets.UTF_8));
        final Transaction[] confirmed = {null};
        final boolean[] answered = {false};
        IDisplayTransactionCallback callback = new IDisplayTransactionCallback() {
            @Override
            public void onDisplayTransactionComplete(Transaction t) {
                confirmed[0] = t;
                answered[0] = true;
            }

            @Override
            public void onDisplayTransactionFailed(String message) {
                // Any failure report ends the test, so both rounds must finish through
                // onDisplayTransactionComplete.
                throw new AssertionError(message);
            }
        };
        displayer.displayTransaction(transaction, callback);
        // displayTransaction starts the screen for result from the host; its intent is taken here
        // and the screen is built by hand.
        Intent shown = shadowOf(host).getNextStartedActivityForResult().intent;
        DisplayTransactionActivity screen = Robolectric.buildActivity(DisplayTransactionActivity.class, shown).setup().get();
        assertEquals("Pay 10 EUR to Bob", ((TextView) screen.findViewById(R.id.textView_transaction)).getText().toString());
        screen.findViewById(R.id.transaction_ok).performClick();
        displayer.processActivityResult(7, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The confirmed object is the very instance passed in, not a copy.
        assertSame(transaction, confirmed[0]);

        // Only answered is cleared; confirmed still holds the first round's transaction.
        answered[0] = false;
        displayer.displayTransaction(transaction, callback);
        screen = Robolectric.buildActivity(DisplayTransactionActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        screen.findViewById(R.id.transaction_cancel).performClick();
        displayer.processActivityResult(7, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(true, answered[0]);
        // After cancel, the completion callback ran (answered is true) and overwrote confirmed
        // with null, so a cancel is reported as completion with no transaction.
        assertNull(confirmed[0]);
    }
}
