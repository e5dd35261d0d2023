package com.brilalix.com.marketreview.disclaimer;

/** A tap on one of the red (linked) segments of a disclaimer text. */
public interface DisclaimerClickListener {
    void onDisclaimerClick(int position);
}
