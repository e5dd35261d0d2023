/*
 * Bridge actions for an OnlineChatFragment: getFragment narrows the inherited reference and throws
 * once it is null. keepAbkSession posts the session-refresh event, and appReloadHomePage reloads
 * the chat.
 */
package com.brilalix.com.action;

import androidx.fragment.app.Fragment;

import com.brilalix.com.branch.OnlineChatFragment;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;

public class OnlineChatAction extends BaseAction{

    public OnlineChatAction(Fragment fragment){
        super(fragment);
    }

    public OnlineChatFragment getFragment(){
        if (fragment == null) {
            throw new RuntimeException("Fragment has been recycled.");
        } else {
            return (OnlineChatFragment) fragment;
        }
    }

    public void keepAbkSession(String param) {
        EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
    }

    public void appReloadHomePage() {
        getFragment().reloadChat();
    }
}
