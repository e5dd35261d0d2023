package com.alrodor.sdklibrary.net;

import android.content.Context;

import com.alrodor.sdklibrary.view.IDVLoadingProgress;

/**
 * 加载框管理类
 */
public class LoadingManager {
    /**
     * Holds only the most recently shown dialog; show() closes any previous one before
     * replacing it.
     */
    private IDVLoadingProgress progress;
    //单例
    private LoadingManager() {
    }

    public static LoadingManager instance;

    public static LoadingManager getInstance() {
        if (instance == null) {
            synchronized (LoadingManager.class) {
                if (instance == null) {
                    instance = new LoadingManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建加载框
     *
     * @param context 上下文环境
     */
    public void show(Context context) {
        // The dialog is not cancelable, so it stays until dismiss() is called. Calling show()
        // again closes the previous dialog first.
        dismiss();
        progress = IDVLoadingProgress.create(context)
                .setStyle(IDVLoadingProgress.Style.SPIN_INDETERMINATE)
                .setCancelable(false)
                .setLineWidth(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * 移除加载框
     */
    public void dismiss() {
        // No-op before the first show(). The reference is kept after dismissing.
        if (progress != null) {
            progress.dismiss();
        }
    }
}
