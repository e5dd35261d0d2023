/*
 * Outcomes of MenuUrlRequest's URL lookup: a found URL, no URL, an exception, or a failure.
 */
package com.brilalix.com.widget.leftmenu.callback;

public abstract class LeftMenuCallback {
    public abstract void onSuccess(String aosUrl);

    public abstract void onEmpty();

    public abstract void onException(Exception ex);

    public abstract void onFailure();
}
