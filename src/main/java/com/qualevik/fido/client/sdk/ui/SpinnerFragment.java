/*
 * Fragment that only inflates the spinner layout, with no arguments or state; attachToRoot is
 * false because the fragment manager attaches the returned view.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualevik.resources.R;

public class SpinnerFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.spinner_fragment, container, false);

        return view;
    }
}
