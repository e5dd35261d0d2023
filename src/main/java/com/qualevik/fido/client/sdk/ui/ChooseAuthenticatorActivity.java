/*
 * Shows a list of authenticator sets and returns the one the user taps. The launching intent
 * carries the sets as a JSON array of AAID arrays; onCreate parses it and resolves every AAID
 * through the AuthenticatorRegistry singleton. The resulting matrix feeds the list adapter. The
 * click listener maps a row position back into the same matrix and returns that set as AAIDs.
 * Cancel returns RESULT_CANCELED, while back presses and touches outside the window do not close
 * the screen.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.resources.R;
import com.google.gson.Gson;

public class ChooseAuthenticatorActivity extends BaseUIActivity {

    public static final String EXTRA_AUTHENTICATOR_SETS = "authenticatorSets";
    public static final String EXTRA_CHOSEN_AUTHENTICATOR_SET = "chosenAuthenticatorSet";

    private Gson gson = new Gson();
    /**
     * Filled once in onCreate; list positions index straight into it, so its order must match the
     * adapter's rows.
     */
    private Authenticator[][] authenticatorSets;

    private void finishWithSuccess() {
        Intent output = new Intent();
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Reverses the registry lookup for one set, keeping order, so a set of two authenticators
     * yields a two-element AAID array.
     */
    private String[] toAaids(Authenticator[] authenticators) {
        String[] aaIds = new String[authenticators.length];
        for (int i = 0; i < authenticators.length; i++) {
            aaIds[i] = authenticators[i].getAaid();
        }
        return aaIds;
    }

    /**
     * Keeps the shape of the input, so [["a","b"],["c"]] becomes two rows of lengths 2 and 1, each
     * entry being whatever the registry returns for that AAID.
     */
    private Authenticator[][] parseAuthenticatorSets(String[][] aaIdSets) {
        Authenticator[][] authenticatorSets = new Authenticator[aaIdSets.length][];
        for (int i = 0; i < authenticatorSets.length; i++) {
            authenticatorSets[i] = new Authenticator[aaIdSets[i].length];
            for (int j = 0; j < aaIdSets[i].length; j++) {
                authenticatorSets[i][j] = AuthenticatorRegistry.getInstance().getAuthenticator(aaIdSets[i][j]);
            }
        }
        return authenticatorSets;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_authenticator);
        // Along with the ignored back press, this leaves the list and the Cancel button as the
        // only ways to end the screen.
        setFinishOnTouchOutside(false);

        // getExtras() is dereferenced directly, so the launching intent must carry extras holding
        // this key as a JSON string array of arrays.
        authenticatorSets = parseAuthenticatorSets(gson.fromJson(
                getIntent().getExtras().getString(EXTRA_AUTHENTICATOR_SETS), String[][].class));

        ListView lv = (ListView) findViewById(R.id.list_view_authenticatorsets);
        lv.setAdapter(new AuthenticatorSetAdapter(this, authenticatorSets));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent output = new Intent();
                // The result extra is a String array of AAIDs, not JSON, so the caller reads it
                // with getStringArrayExtra.
                output.putExtra(EXTRA_CHOSEN_AUTHENTICATOR_SET, toAaids(authenticatorSets[position]));
                setResult(RESULT_OK, output);
                finish();
            }
        });

        ((Button) findViewById(R.id.choose_authenticator_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No data intent is set, so the caller receives null data on cancel.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
