package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The voice on/off switch of the tutorial.
 */
public class IDVSwitchButton extends SwitchCompat {

    public interface SwitchListener {
        void setVoiceEnabled(boolean isEnabled);

        void onVoiceStop();
    }

    public IDVSwitchButton(Context context) {
        super(context);
    }

    public IDVSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tells the listener each change; switching off also stops the voice. */
    public void setSwitchListener(final SwitchListener listener) {
        setOnCheckedChangeListener((button, isChecked) -> {
            listener.setVoiceEnabled(isChecked);
            if (!isChecked) {
                listener.onVoiceStop();
            }
        });
    }
}
