/*
 * Parses one JSON message from the agent and routes it by its msgtype field. The raw text goes
 * first to callListener. Registration results and ring or release events with no active call are
 * then handled through SDLActivity static state. Remaining types go to the matching handler on
 * SDLActivity.instance, or to SDLActivity.dispatchMessage when nothing matches.
 */
package com.galberia.xchatkit;

import org.json.JSONObject;

final class AgentMessageTask implements Runnable {
    final String message;

    AgentMessageTask(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        try {
            DebugLog.log(SDLActivity.TAG, "OnMsgFromAgent " + this.message);
            // Parsing happens before the listener call, so text that is not valid JSON is only
            // logged and reaches no one.
            JSONObject jSONObject = new JSONObject(this.message);
            String msgType = jSONObject.optString("msgtype");
            // The listener gets every parsed message, including those handled or dropped below.
            if (SDLActivity.callListener != null) {
                SDLActivity.callListener.onMessage(this.message);
            }
            // Registration results go to onRegisterResult and stop here. A ring while no call is
            // active is kept as a copy in pendingData and is not passed to the instance. A release
            // while no call is active clears pendingData and still falls through to onReleased.
            if ("EventRegistered".equals(msgType) || "EventRegisterFailed".equals(msgType)) {
                SDLActivity.onRegisterResult(jSONObject);
                return;
            } else if ("EventRinging".equals(msgType) && SDLActivity.activeCall == null) {
                SDLActivity.pendingData = new JSONObject(jSONObject.toString());
                return;
            } else if ("EventReleased".equals(msgType) && SDLActivity.activeCall == null) {
                SDLActivity.pendingData = null;
            }
            // Without an instance every remaining type is dropped, after the listener has already
            // seen it.
            if (SDLActivity.instance == null) {
                return;
            }
            if ("EventJoinSucc".equals(msgType)) {
                SDLActivity.instance.onJoinSucceeded(jSONObject);
            } else if ("EventPartyAdded".equals(msgType)) {
                SDLActivity.instance.onPartyAdded(jSONObject);
            } else if ("EventPartyRemoved".equals(msgType)) {
                SDLActivity.instance.onPartyRemoved(jSONObject);
            } else if ("EventMembersChanged".equals(msgType)) {
                SDLActivity.instance.onMembersChanged(jSONObject);
            } else if ("EventRinging".equals(msgType)) {
                SDLActivity.instance.onRinging(jSONObject);
            } else if ("EventEstablished".equals(msgType)) {
                SDLActivity.instance.onEstablished(jSONObject);
            } else if ("EventReleased".equals(msgType)) {
                SDLActivity.instance.onReleased(jSONObject);
            } else if ("EventStartAssistance".equals(msgType)) {
                SDLActivity.instance.onStartAssistance(jSONObject);
            } else if ("EventStopAssistance".equals(msgType)) {
                SDLActivity.instance.onStopAssistance(jSONObject);
            } else if ("RequestHoldCall".equals(msgType)) {
                SDLActivity.instance.onHoldCall(jSONObject);
            } else if ("EventCameraDisabled".equals(msgType)) {
                SDLActivity.instance.onCameraDisabled(jSONObject);
            } else if ("EventCameraEnabled".equals(msgType)) {
                SDLActivity.instance.onCameraEnabled(jSONObject);
            } else if ("RequestRetrieveCall".equals(msgType)) {
                SDLActivity.instance.onRetrieveCall(jSONObject);
            } else if ("RequestStartVideoRecording".equals(msgType)) {
                SDLActivity.instance.startVideoRecording();
            } else if ("RequestStopVideoRecording".equals(msgType)) {
                SDLActivity.instance.stopVideoRecording();
            } else {
                // Types not matched above go to the generic dispatcher.
                SDLActivity.dispatchMessage(jSONObject);
            }
        } catch (Exception e) {
            DebugLog.log(SDLActivity.TAG, e.toString());
        }
    }
}
