package com.alrodor.sdklibrary.view;

/** A spinning progress view drawn with lines of a set width (dp). */
interface SpinnerIndicator {
    void setLineWidth(int lineWidth);
}
