/*
 * Timer task that samples traffic counters on each tick. It turns the change since the last tick
 * into upload and download rates in KB per second and reports them with the face count to the call
 * listener. The first sampled tick only records a baseline. Later ticks update
 * SDLActivity.uploadRate and downloadRate and may also send the report to the agent.
 */
package com.galberia.xchatkit;

import android.net.TrafficStats;

import java.util.TimerTask;

import org.json.JSONObject;

final class TrafficStatsTask extends TimerTask {
    long lastTxBytes = 0;
    long lastRxBytes = 0;
    long lastTimeMillis = 0;

    TrafficStatsTask() {
    }


    @Override
    public void run() {
        try {
            // Sampling waits until an instance, a foreground activity and a listener all exist.
            if (SDLActivity.instance == null || SDLActivity.foregroundActivity == null || SDLActivity.callListener == null) {
                return;
            }
            // Each counter reads as 0 when the per-app counter for this uid returns -1; otherwise
            // the device totals are used.
            long txBytes = TrafficStats.getUidTxBytes(SDLActivity.foregroundActivity.getApplicationInfo().uid) == -1 ? 0L : TrafficStats.getTotalTxBytes();
            long rxBytes = TrafficStats.getUidRxBytes(SDLActivity.foregroundActivity.getApplicationInfo().uid) == -1 ? 0L : TrafficStats.getTotalRxBytes();
            // A zero lastRxBytes marks the baseline tick, so rates are computed from the second
            // sample on.
            if (this.lastRxBytes != 0) {
                // elapsed milliseconds scaled so that byte deltas come out in KB per second
                double elapsed = (System.currentTimeMillis() - this.lastTimeMillis) * 1024.0d;
                double divisor = elapsed / 1000.0d;
                // Example: 2,048,000 bytes sent over 1000 ms give a divisor of 1024 and an upload
                // rate of 2000.
                double txDelta = txBytes - this.lastTxBytes;
                SDLActivity.uploadRate = txDelta / divisor;
                double rxDelta = rxBytes - this.lastRxBytes;
                SDLActivity.downloadRate = rxDelta / divisor;
                this.lastTimeMillis = System.currentTimeMillis();
                this.lastTxBytes = txBytes;
                this.lastRxBytes = rxBytes;
                SDLActivity.refreshStats();
                JSONObject jSONObject = new JSONObject("{}");
                jSONObject.put("msgtype", "EventStatInfo");
                jSONObject.put("up", String.format("%.0f", Double.valueOf(SDLActivity.uploadRate)));
                jSONObject.put("down", String.format("%.0f", Double.valueOf(SDLActivity.downloadRate)));
                jSONObject.put("faces", String.format("%d", Integer.valueOf(SDLActivity.faceCount)));
                jSONObject.put("fromuser", SDLActivity.localUser);
                jSONObject.put("chatroom", SDLActivity.chatRoom);
                SDLActivity.callListener.onMessage(jSONObject.toString());
                long now = System.currentTimeMillis();
                int reportInterval = SDLActivity.userData.optInt("statreport", 0);
                // The report goes to the agent only when all of these hold: reporting is enabled,
                // statreport is a positive interval in ms, both rates lie strictly between 0 and
                // 50, and more than that many ms have passed since the last report.
                if (SDLActivity.statReportEnabled && reportInterval > 0 && SDLActivity.uploadRate > 0.0d && SDLActivity.uploadRate < 50.0d && SDLActivity.downloadRate > 0.0d && SDLActivity.downloadRate < 50.0d && now - SDLActivity.lastStatReportTime > reportInterval) {
                    SDLActivity.lastStatReportTime = now;
                    SDLActivity.SendMsg2Agent(jSONObject.toString());
                    return;
                }
                return;
            }
            this.lastTxBytes = txBytes;
            this.lastRxBytes = rxBytes;
            this.lastTimeMillis = System.currentTimeMillis();
        } catch (Exception e) {
            DebugLog.log(SDLActivity.TAG, e.toString());
        }
    }
}
