/*
 * Single-method contract for passing a float value to an implementing class.
 */
package com.dalsabex.libproject.progressHUD;

public interface ValueController {

    void setValue(float value);
}
