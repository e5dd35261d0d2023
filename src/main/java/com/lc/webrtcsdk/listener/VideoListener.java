/*
 * Empty implementation of VideoManager.VideoEventListener. Every callback is a no-op, so a
 * subclass overrides only the events it cares about and inherits silent handling for the rest.
 */
package com.lc.webrtcsdk.listener;

import com.lc.webrtcsdk.VideoManager;

public class VideoListener implements VideoManager.VideoEventListener {
    /**
     * Members arrive here as one String, unlike the List that OnVideoEvent.onMembersChanged takes.
     */
    @Override
    public void onMemeberChange(String mMembers) {

    }

    @Override
    public void onServerEvent(String userId, String message) {

    }

    @Override
    public void onWindowClosed() {

    }

    /**
     * Conference add and remove are keyed by a monitor id string.
     */
    @Override
    public void addConference(String monitorId) {

    }

    @Override
    public void removeConference(String monitorId) {

    }

    @Override
    public void onPoorCallQuality() {

    }

    @Override
    public void onVideoCallStart() {

    }

    @Override
    public void onVideoCallEnd() {

    }

    @Override
    public void onDesktopTimer() {

    }

    @Override
    public void onDesktopEnd() {

    }

    @Override
    public void onVideoForeground() {

    }

    @Override
    public void onVideoBackgroound() {

    }

    @Override
    public void onVideoJoinSuccess() {

    }
}
