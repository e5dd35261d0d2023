/*
 * Shows one error message built from fragment arguments: a code, a message and the seconds until
 * unlock, as set by PagedUIAuthenticator.errorFragment. Codes 7, 2005 and 2008 map to localized
 * strings, and any other code shows the passed message as it is.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualevik.resources.R;

public class ErrorFragment extends Fragment {

    public static final String EXTRA_CODE = "extra.error.code";
    public static final String EXTRA_MESSAGE = "extra.error.message";
    public static final String EXTRA_SECONDS_UNTIL_UNLOCKED = "extra.unlock.time";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.error_fragment, container, false);
        TextView errorMessage = view.findViewById(R.id.error_message);

        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // Missing int keys read as 0, which makes a missing unlock time select the permanent-lock
        // text.
        int code = getArguments().getInt(EXTRA_CODE);
        String message = getArguments().getString(EXTRA_MESSAGE);
        int secondsUntilUnlocked = getArguments().getInt(EXTRA_SECONDS_UNTIL_UNLOCKED);

        switch (code) {
            case 7:
                // Locked: temporarily when an unlock time is known, otherwise permanently
                if (secondsUntilUnlocked != 0) {
                    // The seconds fill the format argument of the string, so 30 is inserted as 30
                    // into the temporary-lock text.
                    errorMessage.setText(getContext().getString(R.string.error_fragment_authenticator_locked_temp, secondsUntilUnlocked));
                } else {
                    errorMessage.setText(R.string.error_fragment_authenticator_locked_perm);
                }
                break;
            case 2005:
                errorMessage.setText(R.string.error_fragment_authenticator_no_keys);
                break;
            case 2008:
                errorMessage.setText(R.string.error_fragment_ados_authenticator_init_failure);
                break;
            default:
                // Unmapped codes rely on the caller's message; a null message leaves the text
                // empty.
                errorMessage.setText(message);
                break;

        }

        return view;
    }
}
