package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

/*
 * Capture fragment that completes after a configurable delay when a UI is shown, or at once otherwise.
 */
public class DelayedCaptureFragment extends CaptureFragment {

    private Delay delay = Delay.DEFAULT;

    public void setDelay(Delay delay) {
        this.delay = delay;
    }

    /**
     * With the "ui" extension the capture completes after the configured delay. Otherwise it
     * completes at once.
     */
    protected void finishCapture() {
        if (this.getBooleanExtension("ui", false)) {
            Delay delay = this.getDelay();
            this.completeDelayed(delay);
        }
        else {
            this.authenticateNow(0);
        }
    }

    /**
     * Returns the delay used before the capture is completed.
     */
    public Delay getDelay() {
        // This returns the delay given to setDelay, or Delay.DEFAULT if setDelay was never called.
        return this.delay;
    }

    @Override
    public void onCaptureStart() {
        finishCapture();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Without a UI and outside managed mode there is no view, so onCreateView returns null.
        if (this.getBooleanExtension("ui", false) || isManaged()) {
            return inflater.inflate(R.layout.daon_silent, root, false);
        }
        return null;
    }
}
