/*
 * Closes every open call session, resets the session map, and then asks the agent to join the
 * conference again by sending userData with msgtype RequestJoinConference.
 */
package com.galberia.xchatkit;

final class RejoinConferenceTask implements Runnable {
    RejoinConferenceTask() {
    }

    @Override
    public void run() {
        try {
            DebugLog.log(SDLActivity.TAG, "RejoinConference " + SDLActivity.sessions.size());
            for (Object session : SDLActivity.sessions.values()) {
                SDLActivity.CallSession callSession = (SDLActivity.CallSession) session;
                callSession.close();
            }
            SDLActivity.resetSessions();
        } catch (Exception e) {
            DebugLog.log(SDLActivity.TAG, e.toString());
        }
        // A separate try lets the join request go out even when closing the sessions failed.
        try {
            SDLActivity.prepareRejoin();
            SDLActivity.userData.put("msgtype", "RequestJoinConference");
            SDLActivity.SendMsg2Agent(SDLActivity.userData.toString());
        } catch (Exception e2) {
            DebugLog.log(SDLActivity.TAG, e2.toString());
        }
    }
}
