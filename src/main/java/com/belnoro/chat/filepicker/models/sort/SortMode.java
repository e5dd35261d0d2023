/*
 * Sort options for the file picker; none is the only one.
 */
package com.belnoro.chat.filepicker.models.sort;

public enum SortMode {
    none
}
