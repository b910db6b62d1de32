/*
 * Stand-in for the analytics SDK's log reporter: writes each record, its code and its fields, to
 * the Android log instead of uploading it.
 */
package com.reyun.solar.engine.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogReporter {

    public static final String TAG = "LogReporter";

    private final int code;
    private final JSONObject fields = new JSONObject();

    private LogReporter(int code) {
        this.code = code;
    }

    public static LogReporter createLogReporter(int code) {
        return new LogReporter(code);
    }

    public LogReporter with(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "with " + key, e);
        }
        return this;
    }

    public void track() {
        Log.i(TAG, "record " + code + " " + fields);
    }
}
