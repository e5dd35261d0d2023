/*
 * Screen orientation choices: unspecified, or locked to portrait or to landscape.
 */
package com.belnoro.chat.filepicker.utils;

public enum Orientation {
    UNSPECIFIED, PORTRAIT_ONLY, LANDSCAPE_ONLY
}
