/*
 * Validates what callers pass to remote config. Event properties and user properties go through
 * one shared check, and the default config array goes through another. Each check logs the first
 * problem it finds under TAG and returns false, so a caller needs only the boolean.
 */
package com.reyun.solar.engine.remoteconfig.util;

import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置入参校验：不合法的入参记录日志后被丢弃
 */
public final class RCCheckUtil {

    public static final String TAG = "RCCheckUtil";

    private RCCheckUtil() {
    }

    public static boolean checkEventProperties(JSONObject eventProperties) {
        return checkProperties(eventProperties, "eventProperties");
    }

    public static boolean checkUserProperties(JSONObject userProperties) {
        return checkProperties(userProperties, "userProperties");
    }

    /**
     * Every entry must be an object with a name; the type of each value is checked when it is set.
     */
    public static boolean checkDefaultConfig(JSONArray defaultConfig) {
        if (Objects.isNull(defaultConfig)) {
            SolarEngineLogger.error(TAG, "defaultConfig is null");
            return false;
        }
        for (int i = 0; i < defaultConfig.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, such as a bare string,
            // so that entry fails the same test as a nameless one.
            JSONObject item = defaultConfig.optJSONObject(i);
            if (Objects.isNull(item) || Objects.isEmpty(item.optString("name"))) {
                SolarEngineLogger.error(TAG, "defaultConfig item " + i + " has no name");
                return false;
            }
        }
        return true;
    }

    /**
     * Keys must be non-empty and values strings, numbers or booleans.
     */
    private static boolean checkProperties(JSONObject properties, String what) {
        if (Objects.isNull(properties)) {
            SolarEngineLogger.error(TAG, what + " is null");
            return false;
        }
        // Stops at the first bad entry; an empty object has no keys and passes.
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.opt(key);
            // Example: {"level": 3} passes, {"tags": [1]} fails because a JSONArray is none of the
            // three types, and a JSON null value fails as well.
            if (Objects.isEmpty(key) || !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                SolarEngineLogger.error(TAG, what + " has an invalid entry: " + key);
                return false;
            }
        }
        return true;
    }
}
