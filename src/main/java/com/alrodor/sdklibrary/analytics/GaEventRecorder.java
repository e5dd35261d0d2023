package com.alrodor.sdklibrary.analytics;

import com.alrodor.sdklibrary.bean.GAEventParams;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.util.DateUtil;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.util.JsonUtil;
import com.alrodor.sdklibrary.util.RandomUtils;

public class GaEventRecorder {
    private IdvRequestData requestData;
    private String[] whitelistCodes = {
            "2105",
            "2205",
            "2206",
            "2305",
            "2306",
            "2405",
            "2406",
            "2505",
            "2506",
            "2603",
            "2703",
            "2803",
            "2903",
            "3003",
            "3102",
            "3103",
            "3202",
            "3203"
    };
    public GaEventRecorder(IdvRequestData requestData){
        this.requestData = requestData;
    }
    /**
     * pendingEvents is always cleared after a send, including a single-event send in sendEventsAtOnce
     * mode. A single-event send only happens while the cache is empty.
     */
    private void send(String json) {
        IdvApiModel.getInstance().sendEvent(
                ApiBuilder.build().param(requestData),
                json
        );
        GlobalConfig.pendingEvents.clear();
    }
    /**
     * If trackingEnabled is false, nothing is recorded. If sendEventsAtOnce, this event is sent alone,
     * or with the cache as one list when events are cached.
     * Otherwise failures are cached, and a success sends the cache plus itself as one list.
     * interval goes out as decimal text, e.g. 1500 becomes "1500".
     */
    public void recordEvent(String code, long interval, boolean success, String errorMsg) {
        // 1. 总开关控制
        if (!GlobalConfig.trackingEnabled) {
            return;
        }
        String payload;
        // 2. 直接发送单个事件
        if (GlobalConfig.sendEventsAtOnce && GlobalConfig.pendingEvents.isEmpty()) {
            payload = JsonUtil.buildEventJson(code, DateUtil.formatTimestamp(),String.valueOf(interval),RandomUtils.classifyEventCode(code),errorMsg);
        }
        // 3. 不立即发送：缓存事件
        else if (!success && !GlobalConfig.sendEventsAtOnce) {
            // A failure only buffers. Nothing is sent until a later success or an immediate-mode
            // call.
            GlobalConfig.pendingEvents.add(new GAEventParams.EventBean(code, DateUtil.formatTimestamp(),String.valueOf(interval),RandomUtils.classifyEventCode(code),errorMsg));
            return;
        }
        // 4. 发送所有缓存事件
        else {
            // The success is appended last, so the list keeps arrival order and ends with this
            // event.
            GlobalConfig.pendingEvents.add(new GAEventParams.EventBean(code, DateUtil.formatTimestamp(),String.valueOf(interval),RandomUtils.classifyEventCode(code),errorMsg));
            payload = JsonUtil.listToJson(GlobalConfig.pendingEvents);
        }
        // 发送事件
        send(payload);
    }


}
