/*
 * Keeps one shared spinner dialog. show builds and shows a new non-cancellable spinning HUD for
 * the given context with the background dimmed by half, and dismiss hides the one stored most
 * recently.
 */
package com.dalsabex.libproject.http;

import android.content.Context;

import com.dalsabex.libproject.progressHUD.CwProgressHUD;

public class ProgressHudManager {
    private CwProgressHUD hud;
    public static ProgressHudManager instance;

    private ProgressHudManager() {}

    public static ProgressHudManager getInstance() {
        if (instance == null) {
            synchronized (ProgressHudManager.class) {
                if (instance == null) {
                    instance = new ProgressHudManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call overwrites the stored reference, so after two show calls without a dismiss, only
     * the second HUD can be dismissed through this class.
     */
    public void show(Context context) {
        hud = CwProgressHUD.create(context)
                .setStyle(CwProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    public void dismiss() {
        if (hud != null) {
            hud.dismiss();
        }
    }
}
