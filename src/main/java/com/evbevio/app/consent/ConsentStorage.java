/*
 * Stores the first-launch consent in a private SharedPreferences file as a confirmed flag plus the
 * wall-clock time of confirmation; reads return false and 0 when nothing was stored.
 */
package com.evbevio.app.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首启隐私弹窗确认结果持久化
 */
public class ConsentStorage {
    private static final String PREF_NAME = "evbevio_consent";
    private static final String KEY_CONFIRMED = "confirmed";
    private static final String KEY_CONFIRMED_AT = "confirmed_at";

    private ConsentStorage() {
    }

    public static boolean isConfirmed(Context context) {
        return getPrefs(context).getBoolean(KEY_CONFIRMED, false);
    }

    public static long getConfirmedAt(Context context) {
        return getPrefs(context).getLong(KEY_CONFIRMED_AT, 0L);
    }

    /**
     * Both values go through one editor, and apply() updates the in-memory values at once while
     * writing to disk in the background, so a following isConfirmed returns true.
     */
    public static void markConfirmed(Context context) {
        long now = System.currentTimeMillis();
        getPrefs(context).edit()
                .putBoolean(KEY_CONFIRMED, true)
                .putLong(KEY_CONFIRMED_AT, now)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
