// Stand-in for Capacitor's PluginCall: the data of one call from the web side, and its answer.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String rejection;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return data.has(key) && !data.isNull(key) ? data.optString(key) : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        return data.has(key) && !data.isNull(key) ? Integer.valueOf(data.optInt(key)) : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray a = data.optJSONArray(key);
        try {
            return a == null ? null : new JSArray(a.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
    }

    public void reject(String message) {
        rejection = message;
    }

    /** What the call resolved, or null while it has not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The message the call was rejected with, or null. */
    public String getRejection() {
        return rejection;
    }
}
