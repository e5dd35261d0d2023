/*
 * Common contract that lets callers set a maximum and the current progress.
 */
package com.dalsabex.libproject.progressHUD;

public interface ProgressController {

    void setMax(int max);

    void setProgress(int value);
}
