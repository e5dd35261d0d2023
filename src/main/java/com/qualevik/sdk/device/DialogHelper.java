package com.qualevik.sdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.qualevik.sdk.fingerprint.R;

/**
 * Helper class for dialogs and toasts
 */
public class DialogHelper {
    // Shows a simple alert message dialog.
    public static void showMessageDialog(final Activity activity, final int messageId) {
        // call the main dialog
        showCancelableDialog(activity, 0, messageId, null);
    }

    // Shows a titled alert message dialog.
    public static void showTitledDialog(final Activity activity, final int titleId, final int messageId) {
        // call the main dialog
        showCancelableDialog(activity, titleId, messageId, null);
    }

    // Shows a titled alert message dialog with a cancel callback
    public static void showCancelableDialog(final Activity activity, final int titleId, final int messageId, final DialogInterface.OnCancelListener listener) {
        // Posted to the UI thread, so callers on any thread can use it. A titleId of 0 means no
        // title. OK and touching outside both cancel the dialog, which runs the cancel listener if
        // one was given.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (titleId != 0) builder.setTitle(titleId);
                builder.setMessage(messageId);
                if (listener != null) builder.setOnCancelListener(listener);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close it
                        dialog.cancel();
                    }
                });

                // show the dialog
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                try {
                    // A failure to show is only logged through logDebug and never reaches the
                    // caller.
                    dialog.show();
                } catch (Exception ex) {
                    DeviceRegistry.logDebug(ex.getMessage());
                }
            }
        });
    }

    /**
     * Shows a simple yes/no message dialog.
     * @param activity hosts the dialog
     * @param messageId the resource id of the message
     * @param okListener the okay handler to call when the user presses 'yes'
     */
    public static void showYesNoDialog(final Activity activity, final int messageId, final DialogInterface.OnClickListener okListener) {
        // Unlike showCancelableDialog, this builds and shows on the calling thread. It must
        // therefore be called on the UI thread, and exceptions from show() reach the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.yes, okListener);
        // "No" and touching outside both just cancel. Only "yes" reaches okListener.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close it
                dialog.cancel();
            }
        });

        // show the dialog
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Helper method to show a long toast
     * @param activity the activity
     * @param messageId the resource id of the message
     */
    public static void showToast(final Activity activity, final int messageId) {
        showToastWithDuration(activity, messageId, Toast.LENGTH_LONG);
    }

    /**
     * Helper method to show a toast with specified duration
     * @param activity the activity
     * @param messageId the resource id of the message
     * @param duration one of the defined toast durations in the Toast class
     */
    public static void showToastWithDuration(final Activity activity, final int messageId, final int duration) {
        // Posted to the UI thread, so it may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageId, duration).show();
            }
        });
    }
}
