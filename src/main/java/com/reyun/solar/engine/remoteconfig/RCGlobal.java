/*
 * Holds process-wide remote config state in a lazily created singleton. The context, app key and
 * remote config settings are read live from the SolarEngine core on each call, while event and
 * user properties are stored here when set. rcInitialize opens the database with the core's
 * context and only then starts the main flow.
 */
package com.reyun.solar.engine.remoteconfig;

import android.content.Context;

import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;

import org.json.JSONObject;

/**
 * ************************************************
 * 远程配置模块的全局状态：已初始化的 SDK 的 context、appKey 与远程配置设置，以及通过
 * RemoteConfigManager 设置的事件属性和用户属性
 * ************************************************
 */
public final class RCGlobal {

    /**
     * The module is part of this SDK build, so remote config is supported.
     */
    public volatile boolean isSupportRc = true;

    /**
     * Volatile so a value set on one thread is seen by others; each setter stores the given object
     * itself, with no check.
     */
    private volatile JSONObject eventProperties;
    private volatile JSONObject userProperties;
    private volatile JSONObject customIDProperties;
    private volatile JSONObject customIDEventProperties;
    private volatile JSONObject customIDUserProperties;

    private RCGlobal() {
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and exactly once, as JVM class initialization guarantees.
     */
    public static final class ClassHolder {
        public static final RCGlobal INSTANCE = new RCGlobal();
    }

    public static RCGlobal getInstance() {
        return ClassHolder.INSTANCE;
    }

    public Context getContext() {
        return SolarEngine.getInstance().getContext();
    }

    public String getAppKey() {
        return SolarEngine.getInstance().getAppKey();
    }

    public RemoteConfig getRemoteConfig() {
        return SolarEngine.getInstance().getRemoteConfig();
    }

    /**
     * Opens the database, then runs the main flow (cache clearing and the first fetch).
     */
    public void rcInitialize() {
        // Runs before the main flow starts, so that flow begins with the database already open.
        SeDbManager.getInstance().initDatabase(getContext());
        RemoteConfigMainFlow.getInstance().init();
    }

    public void setRemoteConfigEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setRemoteConfigUserProperties(JSONObject userProperties) {
        this.userProperties = userProperties;
    }

    public JSONObject getEventProperties() {
        return eventProperties;
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    public JSONObject getCustomIDProperties() {
        return customIDProperties;
    }

    public JSONObject getCustomIDEventProperties() {
        return customIDEventProperties;
    }

    public JSONObject getCustomIDUserProperties() {
        return customIDUserProperties;
    }
}
