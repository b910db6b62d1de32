/*
 * Holds one shared list of default remote-config values and turns it into RemoteConfigInfo
 * records. setRemoteDefaultConfig filters the caller's array, keeping only objects whose value
 * matches their declared type, and stores the result in defaultConfig. getUserDefaultCache
 * rebuilds RemoteConfigInfo objects from that stored array on every call, and
 * getValueFromUserDefaultCache searches those records by name. The single instance is created
 * lazily through the nested holder class, and defaultConfig stays null until
 * setRemoteDefaultConfig runs.
 */
package com.reyun.solar.engine.remoteconfig.flow;

import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程配置参数默认值的辅助类
 */
public final class UserDefaultHelper {
    /**
     * Null before the first setRemoteDefaultConfig call, and afterwards a new array holding only
     * the entries that passed the type checks; being public, it can also be assigned directly
     * without that filtering.
     */
    public JSONArray defaultConfig;

    /**
     * Private so that the only instance is the one held by ClassHolder.
     */
    private UserDefaultHelper() {
    }

    public static UserDefaultHelper getInstance() {
        // The JVM initializes ClassHolder on first access, so the instance is created once and
        // only when first requested.
        return ClassHolder.INSTANCE;
    }

    public static final class ClassHolder {
        public static final UserDefaultHelper INSTANCE = new UserDefaultHelper();
    }

    /**
     * 获取远程配置参数默认值的配置
     *
     * @return 远程配置参数默认值的config
     */
    public JSONArray getRemoteDefaultConfig() {
        return this.defaultConfig;
    }

    /**
     * 获取远程配置参数默认值的缓存数据
     *
     * @return 远程配置参数默认值的缓存数据
     */
    public List<RemoteConfigInfo> getUserDefaultCache() {
        // A new list is built on each call, so callers may change it without touching the stored
        // defaults; an empty list, never null, comes back when nothing is set.
        List<RemoteConfigInfo> remoteConfigInfoList = new ArrayList<>();
        JSONArray defaultConfig = getRemoteDefaultConfig();
        if (Objects.isNull(defaultConfig) || defaultConfig.length() <= 0) {
            return remoteConfigInfoList;
        }
        for (int i = 0; i < defaultConfig.length(); i++) {
            try {
                // Entries stored through setRemoteDefaultConfig are always JSONObjects, so this
                // cast holds for them.
                JSONObject jsonObjectConfig = (JSONObject) defaultConfig.get(i);
                if (Objects.isNotNull(jsonObjectConfig)) {
                    RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();
                    // optInt gives 0 and optString an empty string when the key is absent, while
                    // opt keeps value in its parsed type, so a filtered entry's value matches its
                    // type code.
                    remoteConfigInfo.type = jsonObjectConfig.optInt("type");
                    remoteConfigInfo.name = jsonObjectConfig.optString("name");
                    remoteConfigInfo.value = jsonObjectConfig.opt("value");
                    remoteConfigInfo.data_status = 1; //1-默认值
                    // Defaults belong to no experiment group or entity, so both ids are null and
                    // status is 0.
                    remoteConfigInfo.group_id = null;
                    remoteConfigInfo.entity_id = null;
                    remoteConfigInfo.status = 0;
                    remoteConfigInfoList.add(remoteConfigInfo);
                }
            } catch (JSONException e) {
                SolarEngineLogger.error("SE.%s", e.toString());
            }
        }
        return remoteConfigInfoList;
    }

    /**
     * 根据参数名称获取远程配置默认值的缓存数据对应的 {@link RemoteConfigInfo}
     *
     * @param params 远程配置参数名称
     * @return 远程配置值的实体类
     */
    public RemoteConfigInfo getValueFromUserDefaultCache(String params) {
        // The whole list is rebuilt for every lookup, so the cost grows with the number of
        // defaults.
        List<RemoteConfigInfo> userDefaultCache = getUserDefaultCache();
        if (userDefaultCache.isEmpty()) {
            return null;
        }
        for (RemoteConfigInfo remoteConfigInfo : userDefaultCache) {
            if (Objects.isNotNull(remoteConfigInfo)) {
                // params must be non-null whenever defaults exist, since equals is called on it;
                // when names repeat, the first matching entry wins.
                if (params.equals(remoteConfigInfo.name)) {
                    return remoteConfigInfo;
                }
            }
        }
        return null;
    }

    public void setRemoteDefaultConfig(JSONArray defaultConfig) {
        // The stored array is always replaced, so a null or empty argument clears earlier defaults
        // to an empty array rather than null.
        JSONArray tempArr = new JSONArray();
        if (Objects.isNotNull(defaultConfig) && defaultConfig.length() > 0) {
            for (int i = 0; i < defaultConfig.length(); i++) {
                try {
                    // optJSONObject returns null for elements that are not objects, so those are
                    // skipped without logging.
                    JSONObject object = defaultConfig.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    boolean result = true;
                    // 1-string 2-int 3-boolean 4-json
                    switch (object.optInt("type", -1)) {
                        case 1:
                            result = checkStringConfigAvailable(object);
                            break;
                        case 2:
                            result = checkIntegerConfigAvailable(object);
                            break;
                        case 3:
                            result = checkBooleanConfigAvailable(object);
                            break;
                        case 4:
                            result = checkJSONConfigAvailable(object);
                            break;
                        default:
                            SolarEngineLogger.error("SE.%s", "config type is invalid");
                            result = false;
                            break;
                    }
                    if (result) {
                        // Accepted objects keep their input order; rejected ones are logged and
                        // left out.
                        tempArr.put(object);
                    }
                } catch (Exception e) {
                    SolarEngineLogger.error("SE.%s", "invalid default config!");
                }
            }
        }
        this.defaultConfig = tempArr;
    }

    public static boolean checkStringConfigAvailable(JSONObject obj) {
        try {
            // get throws JSONException when value is missing; it is caught and logged, so a
            // missing value counts as unavailable.
            if (obj.get("value") instanceof String) {
                return true;
            }
        } catch (Exception e) {
            SolarEngineLogger.error("SE.%s", "config value is not string for type 1");
        }
        return false;
    }

    public static boolean checkIntegerConfigAvailable(JSONObject obj) {
        try {
            // Only a parsed Integer passes; a value such as 2.0, which parses as a Double, is
            // rejected.
            if (obj.get("value") instanceof Integer) {
                return true;
            }
        } catch (Exception e) {
            SolarEngineLogger.error("SE.%s", "config value is not int for type 2");
        }
        return false;
    }

    public static boolean checkBooleanConfigAvailable(JSONObject obj) {
        try {
            if (obj.get("value") instanceof Boolean) {
                return true;
            }
        } catch (Exception e) {
            SolarEngineLogger.error("SE.%s", "config value is not boolean for type 3");
        }
        return false;
    }

    public static boolean checkJSONConfigAvailable(JSONObject obj) {
        try {
            // A JSONArray value is rejected, since only a JSONObject passes for type 4.
            if (obj.get("value") instanceof JSONObject) {
                return true;
            }
        } catch (Exception e) {
            SolarEngineLogger.error("SE.%s", "config value is not json for type 4");
        }
        return false;
    }

}
