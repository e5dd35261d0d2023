/*
 * Fingerprint dialog fragment that fills its description view from a string resource id. The id
 * comes from the constructor or, after the framework recreates the fragment through the
 * no-argument constructor, from the state written in onSaveInstanceState.
 */
package com.qualevik.sdk.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilalix.com.R;

public class FingerprintFragment extends FingerprintDialog {

    private static final String KEY_DESCRIPTION_RES_ID = "descriptionResId";

    private int descriptionResId = R.string.fingerprint_description;

    /**
     * The framework recreates fragments through this constructor. After recreation,
     * descriptionResId is restored from the saved instance state.
     */
    public FingerprintFragment() {
    }

    @SuppressLint("ValidFragment")
    public FingerprintFragment(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over the constructor value; the current value is the fallback when the
        // key is absent.
        if (savedInstanceState != null) {
            descriptionResId = savedInstanceState.getInt(KEY_DESCRIPTION_RES_ID, descriptionResId);
        }

        Activity activity = getActivity();
        // Requires the fragment to be attached; clears fullscreen on the host activity's window.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // If the parent returns no view, the description is left unset.
        if (v != null) {
            TextView fingerprintDescriptionView = (TextView) v.findViewById(R.id.fingerprint_description);
            fingerprintDescriptionView.setText(getResources().getString(descriptionResId));
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DESCRIPTION_RES_ID, descriptionResId);
    }
}
