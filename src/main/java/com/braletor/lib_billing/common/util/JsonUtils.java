/*
 * Each instance wraps its own JSONObject, which toJson adds to before returning the instance for
 * chaining. A JSONException from put, for example for a NaN number, is printed and that key is
 * skipped. The one static Gson is shared by every fromJson call.
 */
package com.braletor.lib_billing.common.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one JSON object through chained toJson calls; fromJson maps a JSON object onto a bean.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    private final JSONObject mJson = new JSONObject();

    public JsonUtils toJson(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
