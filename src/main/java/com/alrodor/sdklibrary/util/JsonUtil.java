/*
 * Converts event beans and maps into JSON text. Event lists go through fastjson wrapped in a
 * GAEventParams envelope, and maps go through org.json.
 */
package com.alrodor.sdklibrary.util;

import com.alibaba.fastjson.JSON;
import com.alrodor.sdklibrary.bean.GAEventParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

    //组装事件json
    public static String buildEventJson(String code, String time, String interval,
                                        String eventCategoryCode, String errorCode) {
        // Wraps a single event in a one-element list, so it serialises with the same envelope as
        // listToJson.
        List<GAEventParams.EventBean> event = new ArrayList<>();
        event.add(new GAEventParams.EventBean(code, time, interval, eventCategoryCode, errorCode));
        GAEventParams eventParams = new GAEventParams(event);
        return JSON.toJSONString(eventParams);
    }

    public static String listToJson(List<GAEventParams.EventBean> eventList) {
        GAEventParams eventParams = new GAEventParams(eventList);
        return JSON.toJSONString(eventParams);
    }

    public static String mapToJson(Map map) {
        // Uses org.json rather than fastjson, so request bodies and event bodies are serialised by
        // different libraries.
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }
}
