/*
 * Shows a two-button dialog on the common layout and hands the choice to a listener: the cancel-id
 * button reports onCancel and the confirm-id button onRetry, each after the dialog is dismissed.
 */
package com.alrodor.sdklibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.alrodor.sdklibrary.R;

/**
 * Asks whether to leave the ID capture: leave (onCancel) or stay (onRetry).
 */
public class AgreementDialog extends Dialog {

    /** The tutorial answers leaving as onActionCancel, the preview as onCancel / onRetry. */
    public interface AgreementListener {
        default void onActionCancel() {
        }

        /**
         * By default leaving falls through to onActionCancel, so a listener that overrides only
         * that method still hears it; a listener that overrides onCancel replaces the fallback.
         */
        default void onCancel() {
            onActionCancel();
        }

        default void onRetry() {
        }
    }

    public AgreementDialog(Context context, final AgreementListener listener) {
        super(context);
        setContentView(R.layout.aby_dialog_common);
        ((TextView) findViewById(R.id.tvMessage)).setText(R.string.idv_leave_message);
        Button leave = findViewById(R.id.btnCancel);
        Button stay = findViewById(R.id.btnConfirm);
        leave.setText(R.string.idv_leave);
        stay.setText(R.string.idv_stay);
        leave.setOnClickListener(v -> {
            dismiss();
            listener.onCancel();
        });
        stay.setOnClickListener(v -> {
            dismiss();
            listener.onRetry();
        });
    }
}
