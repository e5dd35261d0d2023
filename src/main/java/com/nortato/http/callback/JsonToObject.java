package com.nortato.http.callback;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** Turns a JSON reply into the response type a BaseCallback names. */
public class JsonToObject<T> {
    private static final Gson GSON = new Gson();

    public T convert(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
