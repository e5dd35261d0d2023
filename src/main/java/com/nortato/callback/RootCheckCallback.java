/*
 * Two hooks without arguments, one for a rooted device and one for a device that is not.
 */
package com.nortato.callback;

public interface RootCheckCallback {
    void isRoot();

    void isNoRoot();
}
