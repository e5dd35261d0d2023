/*
 * Reuses the leave/stay dialog with new texts and adapts its listener: the cancel-id button calls
 * ConfirmListener.onCancel, the confirm-id button onContinue.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.alrodor.sdklibrary.R;

/**
 * Asks, during capture, whether to cancel it (onCancel) or continue (onContinue).
 */
public class ConfirmDialog extends AgreementDialog {

    public interface ConfirmListener {
        void onCancel();

        void onContinue();
    }

    public ConfirmDialog(Context context, final ConfirmListener listener) {
        // Overriding onCancel here bypasses the default onActionCancel fallback; the cancel-id
        // button keeps its leave text, while the message and the confirm-id button's text are
        // replaced afterwards.
        super(context, new AgreementListener() {
            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onRetry() {
                listener.onContinue();
            }
        });
        ((TextView) findViewById(R.id.tvMessage)).setText(R.string.idv_cancel_capture_message);
        ((Button) findViewById(R.id.btnConfirm)).setText(R.string.idv_continue);
    }
}
