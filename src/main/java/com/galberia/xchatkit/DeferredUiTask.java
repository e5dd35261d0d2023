/*
 * Runnable that calls SDLActivity.updateUi on whatever thread runs it.
 */
package com.galberia.xchatkit;

final class DeferredUiTask implements Runnable {
    DeferredUiTask() {
    }

    @Override
    public void run() {
        SDLActivity.updateUi();
    }
}
