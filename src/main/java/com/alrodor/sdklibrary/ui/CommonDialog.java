/*
 * Builds a confirm/cancel dialog from a layout resource and calls an optional listener after
 * confirm; the dialog is returned unshown, so the caller must call show().
 */
package com.alrodor.sdklibrary.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrodor.sdklibrary.R;

public class CommonDialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Both buttons cancel the dialog first; only confirm then notifies the listener, and a null
     * listener just closes it.
     */
    public static AlertDialog createDialog(Context context, String message, final OnConfirmListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.abyAlertDialogTheme).create();
        View contentView = View.inflate(context, R.layout.aby_dialog_common, null);
        TextView tvMessage = contentView.findViewById(R.id.tvMessage);
        Button btnCancel = contentView.findViewById(R.id.btnCancel);
        Button btnConfirm = contentView.findViewById(R.id.btnConfirm);

        tvMessage.setText(message);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        dialog.setView(contentView);

        // With cancelable off, neither the back key nor an outside tap closes it, so one of the
        // two buttons is the only way out.
        dialog.setCancelable(false);
        return dialog;
    }
}
