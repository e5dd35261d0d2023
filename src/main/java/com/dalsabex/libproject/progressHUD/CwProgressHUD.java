/*
 * Builds a title-less dialog whose content is a BackgroundLayout with 10-radius corners holding a
 * ProgressBar, plus an endless linear rotation animator on that bar. Callers chain setters on the
 * instance from create, then call show, which displays the dialog and starts the animator. dismiss
 * cancels the animator and closes the dialog only if it is showing. The window background is made
 * transparent so that only the rounded layout is drawn over the screen.
 */
package com.dalsabex.libproject.progressHUD;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * A modal progress indicator: a spinner on a rounded background over a dimmed screen.
 */
public class CwProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final BackgroundLayout background;
    private final ProgressBar spinner;
    private final ObjectAnimator spin;

    private CwProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        background = new BackgroundLayout(context);
        background.setCornerRadius(10);
        spinner = new ProgressBar(context);
        background.addView(spinner);
        // The ProgressBar view itself is turned 0 to 360 degrees, repeating forever, at 1000 ms
        // per turn until setAnimationSpeed changes it.
        spin = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.setDuration(1000);
        dialog.setContentView(background);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static CwProgressHUD create(Context context) {
        return new CwProgressHUD(context);
    }

    public CwProgressHUD setStyle(Style style) {
        // Only one style exists, so any non-null style turns indeterminate mode on and null turns
        // it off.
        spinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        return this;
    }

    public CwProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Higher is slower: one turn takes speed x 500 ms. */
    public CwProgressHUD setAnimationSpeed(int speed) {
        // The long multiplier keeps the product from overflowing int; speed 2 gives 1000 ms per
        // turn. A negative result makes setDuration throw IllegalArgumentException.
        spin.setDuration(speed * 500L);
        return this;
    }

    public CwProgressHUD setDimAmount(float dimAmount) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = dimAmount;
        // dimAmount has effect only while FLAG_DIM_BEHIND is set, and the edited attributes are
        // written back with setAttributes so that the window applies them.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setAttributes(params);
        return this;
    }

    public CwProgressHUD show() {
        dialog.show();
        spin.start();
        return this;
    }

    public void dismiss() {
        // The animator is cancelled even when the dialog was never shown or is already closed, so
        // dismiss can be called more than once.
        spin.cancel();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
