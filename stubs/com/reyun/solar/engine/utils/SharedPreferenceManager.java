/*
 * Stand-in for the analytics SDK's preferences: the SDK's own SharedPreferences file, opened with
 * the context the SDK was started with; before that, reads give the default and writes are dropped.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.reyun.solar.engine.core.SolarEngine;

public final class SharedPreferenceManager {

    private static final SharedPreferenceManager INSTANCE = new SharedPreferenceManager();

    public static SharedPreferenceManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        Context context = SolarEngine.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("solar_engine", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences preferences = preferences();
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public void remove(String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }
}
