/*
 * Parses a JSON string into an instance of the given class with fastjson, logging any exception
 * and returning null instead.
 */
package com.brilalix.com.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;

/**
 * Json解析工具类
 */
public class JsonParseUtil {
  public static <T> T parseJson(String json, Class<T> clazz){
    try{
      return JSON.parseObject(json, clazz);
    }catch (Exception e){
      Logger.error("JSONParseUtil", Log.getStackTraceString(e));
    }
    return null;
  }
}
