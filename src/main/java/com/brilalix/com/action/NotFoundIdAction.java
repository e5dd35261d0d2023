/*
 * Lets the page close a NotFoundIdFragment by casting the inherited fragment and calling its close
 * handler.
 */
package com.brilalix.com.action;

import androidx.fragment.app.Fragment;

import com.brilalix.com.branch.NotFoundIdFragment;

public class NotFoundIdAction extends BaseAction {

    public NotFoundIdAction(Fragment fragment) {
        super(fragment);
    }

    public void finishThePage() {
        ((NotFoundIdFragment)fragment).onCloseClicked();
    }
}
