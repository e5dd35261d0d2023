/*
 * Builds two themed AlertDialogs from inflated layouts: one from a fixed result layout and one
 * that shows a caller's message. Cancel only closes the dialog, while confirm closes it and then
 * runs the optional DialogCallback. Both are returned unshown, so the caller must call show().
 */
package com.dalsabex.libproject.livelib.permission;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalsabex.libproject.R;

class DialogFactory {

    /**
     * Run only from the confirm button, and cancel never calls it.
     */
    public interface DialogCallback {
        void onConfirmed();
    }

    public static AlertDialog createResultDialog(Context context, final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.frpAlertDialogTheme);
        // The dialog is created first so the button listeners below can capture it and close it,
        // and its view is attached later with setView.
        final AlertDialog dialog = builder.create();
        int viewStyle = R.layout.frp_dialog_result;
        View v = View.inflate(context, viewStyle, null);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnConfirm = (Button) v.findViewById(R.id.btnConfirm);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, and with a null callback confirm
                // just closes it.
                dialog.cancel();
                if (callback != null) {
                    callback.onConfirmed();
                }
            }
        });

        dialog.setView(v);
        // Not cancelable, so the back key and outside touches leave it open and only the two
        // buttons close it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static AlertDialog createMessageDialog(Context context, String message,
                                                 final DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.frpAlertDialogTheme);
        final AlertDialog dialog = builder.create();
        int viewStyle = R.layout.frp_dialog_common;
        View v = View.inflate(context, viewStyle, null);
        TextView textView = (TextView) v.findViewById(R.id.tvMessage);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        textView.setText(message);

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
                if (callback != null) {
                    callback.onConfirmed();
                }
            }
        });

        dialog.setView(v);
        dialog.setCancelable(false);
        return dialog;
    }
}
