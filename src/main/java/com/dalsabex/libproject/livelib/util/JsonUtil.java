/*
 * Serializes a map to a JSON string with fastjson's JSON.toJSONString.
 */
package com.dalsabex.libproject.livelib.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonUtil {

    public static String toJson(Map map) {
        return JSON.toJSONString(map);
    }
}
