/*
 * Public remote-config entry point as a singleton whose every method is synchronized on that one
 * instance, so calls from different threads run one at a time. Fetch methods first check
 * RCGlobal's isSupportRc flag and either log and return early or delegate: async fetches start a
 * GetRemoteConfigService request, fast fetches read local values through RCFast. Initialisation
 * and the property and default setters pass input to RCGlobal or UserDefaultHelper once
 * RCCheckUtil accepts it.
 */
package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.remoteconfig.api.GetRemoteConfigService;
import com.reyun.solar.engine.remoteconfig.flow.UserDefaultHelper;
import com.reyun.solar.engine.remoteconfig.util.RCCheckUtil;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ************************************************
 * SDK的远程配置api接口
 * ************************************************
 */
public class RemoteConfigManager {
    public static final String TAG = "RemoteConfigManager";

    /**
     * Key sent with the no-key async fetch to ask for the whole configuration rather than a single
     * parameter.
     */
    public static final String PARAM_KEY_FETCH_ALL = "se_param_key_fetch_all";

    private RemoteConfigManager() {
    }

    /**
     * Set before RCGlobal.rcInitialize runs, so even if that call throws, later rcInitialize calls
     * are refused.
     */
    public boolean isInitSuccess = false;

    public static final class ClassHolder {
        public static final RemoteConfigManager REMOTE_CONFIG_MANAGER = new RemoteConfigManager();
    }

    public static RemoteConfigManager getInstance() {
        return RemoteConfigManager.ClassHolder.REMOTE_CONFIG_MANAGER;
    }

    public synchronized void asyncFetchRemoteConfig(OnRemoteConfigReceivedGenericsData<JSONObject> callBack) {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,asyncFetchRemoteConfig:callBack = " + callBack);
        }

        // Uses the fetch-all key with an empty JSONObject as the default value handed to the
        // service.
        new GetRemoteConfigService().requestRemoteConfig(PARAM_KEY_FETCH_ALL, new JSONObject(), callBack);
    }

    public synchronized void asyncFetchRemoteConfig(String paramKey, OnRemoteConfigReceivedData callBack) {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,asyncFetchRemoteConfig:paramKey = " + paramKey);
        }

        // Single-key request; the service gets only the key and callback, with no default value.
        new GetRemoteConfigService().requestRemoteConfig(paramKey, callBack);
    }

    public synchronized <V> void asyncFetchRemoteConfig(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> callBack) {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,asyncFetchRemoteConfig:paramKey = " + paramKey + ",defaultValue=" + defaultValue);
        }

        new GetRemoteConfigService().requestRemoteConfig(paramKey, defaultValue, callBack);
    }

    /**
     * Returns null when remote config is unsupported; otherwise returns the local value, which is
     * null for an empty or unknown key.
     */
    public synchronized Object fastFetchRemoteConfig(String paramKey) {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return null;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,fastFetchRemoteConfig:paramKey = " + paramKey);
            return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey);
        }
    }

    /**
     * When unsupported this returns null, not defaultValue; callers that unbox a primitive default
     * must allow for that.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> V fastFetchRemoteConfig(String paramKey, V defaultValue) {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return null;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,fastFetchRemoteConfig:paramKey = " + paramKey + ",defaultValue=" + defaultValue);
            return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey, defaultValue);
        }
    }

    /**
     * Returns null when unsupported, else the stored values merged with the user defaults.
     */
    public synchronized JSONObject fastFetchRemoteConfig() {
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.1.2,not support remote config!");
            return null;
        } else {
            SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,fastFetchRemoteConfig！");
            return RCFast.getInstance().getRemoteConfigValueFast();
        }
    }


    public synchronized void rcInitialize() {
        // Only the first call reaches RCGlobal; repeats log an error and return.
        if (isInitSuccess) {
            SolarEngineLogger.error(TAG, "repeat call rcInitialize");
            return;
        }
        isInitSuccess = true;
        RCGlobal.getInstance().rcInitialize();
    }

    public synchronized void setRemoteConfigEventProperties(JSONObject eventProperties) {
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,setRemoteConfigEventProperties:eventProperties = " + eventProperties);
        // Input that fails the check is dropped with no further log beyond the debug line above;
        // RCGlobal keeps its previous properties.
        if (RCCheckUtil.checkEventProperties(eventProperties)) {
            RCGlobal.getInstance().setRemoteConfigEventProperties(eventProperties);
        }
    }

    public synchronized void setRemoteConfigUserProperties(JSONObject userProperties) {
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,setRemoteConfigUserProperties:userProperties = " + userProperties);
        if (RCCheckUtil.checkUserProperties(userProperties)) {
            RCGlobal.getInstance().setRemoteConfigUserProperties(userProperties);
        }
    }

    public synchronized void setRemoteDefaultConfig(JSONArray defaultConfig) {
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.1.2,setRemoteDefaultConfig:defaultConfig = " + defaultConfig);
        // The defaults feed RCFast's fallback lookups; rejected input leaves the previous defaults
        // in place.
        if (RCCheckUtil.checkDefaultConfig(defaultConfig))
            UserDefaultHelper.getInstance().setRemoteDefaultConfig(defaultConfig);
    }

}
