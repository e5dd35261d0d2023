/*
 * Converts between JSON text and model objects with Gson, adding a date reader for timestamps with
 * milliseconds and a numeric zone offset. The builder is set up once in the constructor, and each
 * call creates a Gson from it.
 */
package com.telletro.boc.authapp.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonMapper {
    private GsonBuilder gsonBuilder;

    public JsonMapper()
    {
        gsonBuilder = new GsonBuilder();
        // Unparseable dates become null
        class DateDeserializer implements JsonDeserializer<Date> {
            @Override public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // Made per call because SimpleDateFormat is not thread-safe; after the date part
                // it expects a time such as 13:05:09.123+0000.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    // Any stray double quotes are stripped before parsing.
                    return  formatter.parse(json.getAsJsonPrimitive().getAsString().replaceAll("\"", ""));
                }
                catch (Exception ex)
                {
                    // A missing, non-string or malformed date becomes null, so it is not
                    // mistaken for a real timestamp.
                    return null;
                }
            }
        }
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
    }

    public <T> T fromJson(String stringBody, Class<T> tClass)
    {
        // A body that AppPreferences.isBlank rejects yields null without invoking Gson.
        if(AppPreferences.isBlank(stringBody))
            return null;
        Gson gson = gsonBuilder.create();
        return gson.fromJson(stringBody,tClass);
    }

    public String toJson(Object obj)
    {
        // Null input returns null rather than the JSON text "null".
        if(obj == null)
            return null;
        Gson gson = gsonBuilder.create();
        return gson.toJson(obj);
    }
}
