/*
 * Sends a call's local SDP to the agent as a make-call or answer request, after waiting briefly
 * for relay candidates. The call's sdpState picks the request: 0 sends RequestMakeCall, 1 sends
 * RequestAnswerCall, and any other value sends nothing. Before sending, sdpState is set to -1, so
 * a second task for the same call sends nothing.
 */
package com.galberia.xchatkit;

class SdpSendTask implements Runnable {
    final SDLActivity.CallSession call;
    final int minCandidates;

    SdpSendTask(SDLActivity.CallSession call, int minCandidates) {
        this.call = call;
        this.minCandidates = minCandidates;
    }

    @Override
    public void run() {
        String message;
        try {
            int i = 0;
            // wait up to about a second for enough relay candidates to be gathered
            while (true) {
                if (i >= 10) {
                    break;
                }
                String[] split = this.call.peerConnection.getLocalDescription().description.split("typ relay raddr");
                // split gives one more piece than there are relay candidates, so minCandidates 3
                // waits for two of them. After ten tries 100 ms apart, the description is sent
                // anyway.
                if (split != null && split.length >= this.minCandidates) {
                    break;
                }
                Thread.sleep(100L);
                i++;
            }
            String description = this.call.peerConnection.getLocalDescription().description;
            if (SDLActivity.maxBandwidth != null) {
                // replace inserts the bandwidth line after every a=sendrecv line in the
                // description.
                description = description.replace("a=sendrecv\r\n", String.format("a=sendrecv\r\nb=AS:%s\r\n", SDLActivity.maxBandwidth));
            }
            if (this.call.sdpState == 0) {
                this.call.sdpState = -1;
                SDLActivity.userData.put("msgtype", "RequestMakeCall");
                SDLActivity.userData.put("touser", this.call.peerUser);
                SDLActivity.userData.put("content", description);
                message = SDLActivity.userData.toString();
            } else if (this.call.sdpState != 1) {
                return;
            } else {
                this.call.sdpState = -1;
                SDLActivity.userData.put("msgtype", "RequestAnswerCall");
                SDLActivity.userData.put("touser", this.call.peerUser);
                SDLActivity.userData.put("content", description);
                message = SDLActivity.userData.toString();
            }
            SDLActivity.SendMsg2Agent(message);
        } catch (Exception e) {
            DebugLog.log(SDLActivity.TAG, e.toString());
        }
    }
}
