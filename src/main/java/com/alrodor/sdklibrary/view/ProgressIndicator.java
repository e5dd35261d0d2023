package com.alrodor.sdklibrary.view;

/** A progress view that shows a value from 0 to 100. */
interface ProgressIndicator {
    void setProgress(int progress);
}
