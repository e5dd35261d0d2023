package com.qualevik.sdk.authenticator.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.R;

/**
 * Holds one busy dialog for the whole app and replaces it on each display call, so callers never
 * stack dialogs.
 */
@SuppressWarnings("WeakerAccess")
public class BusyDialogManager {

    /**
     * Null means no dialog is shown, and isShowing relies on that.
     */
    private static BusyDialog dialog = null;

    public static void display(Activity activity, boolean showDialog, final String message, boolean useProgress, boolean cancellable) {
        // Any failure while building or showing the dialog, or dismissing it on hide, is swallowed,
        // and no dialog is left recorded.
        try {
            //Show dialog
            if (showDialog) {

                // A second display call replaces the open dialog rather than drawing a new one
                // over it.
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        // The old dialog's window may have gone with its activity
                    }
                }

                dialog = new BusyDialog(activity);

                //Don't use progress
                if (!useProgress) {
                    dialog.hideProgress();
                }

                //Set message
                if (message != null) {
                    dialog.setMessage(message);
                }

                //Set whether the dialog can be cancelled
                dialog.setCancelable(cancellable);

                //Dismiss the dialog if it is cancelled for some reason
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clearing the field after a user cancel keeps isShowing accurate.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
                dialog.show();
            }
            //Hide dialog
            else {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Exception e) {
            //Hide error
            dialog = null;
        }
    }

    public static void dismiss(Activity activity) {
        // When hiding, only showDialog false matters; the message, progress and cancel arguments
        // are ignored.
        display(activity, false, null,true, false);
    }

    public static boolean isShowing() {
        return dialog != null;
    }

    public static void showWithMessage(Activity activity, String message) {
        BusyDialogManager.display(activity, true, message, true, false);
    }

    /**
     * A dialog built from the busy layout, with no title and a transparent window background.
     */
    private static class BusyDialog extends Dialog {

        TextView messageView = null;
        ProgressBar progressBar;

        public BusyDialog(Context context) {
            super(context);

            //Ensure the title does not appear
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.busy);

            //Make the background transparent
            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

            messageView = (TextView)findViewById(R.id.message);
            progressBar = (ProgressBar)findViewById(R.id.progress);
        }

        /**
         * GONE hides the bar without keeping its space, so the message stands alone.
         */
        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }

        public void setMessage(CharSequence message) {
            messageView.setText(message);
        }
    }
}
