/*
 * Stand-in for the analytics SDK's core: holds what SolarEngineManager.initialize starts it with
 * and answers the identity and device reads of the remote-config module from Android's own APIs.
 */
package com.reyun.solar.engine.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.UUID;

public final class SolarEngine {

    private static final SolarEngine INSTANCE = new SolarEngine();

    private final RemoteConfig remoteConfig = new RemoteConfig();
    private final String sessionID = UUID.randomUUID().toString();
    private final DistinctIDManager distinctIDManager = new DistinctIDManager();
    private final GaidManager gaidManager = new GaidManager();
    private final DeviceInfoManager deviceInfoManager = new DeviceInfoManager();
    private volatile Context context;
    private volatile String appKey;
    private volatile boolean canReportIDs;

    private SolarEngine() {
    }

    public static SolarEngine getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String appKey) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void setCanReportIDs(boolean canReportIDs) {
        this.canReportIDs = canReportIDs;
    }

    /**
     * Device ids may only be read and reported after the user agreed.
     */
    public boolean isCanReportIDs() {
        return canReportIDs;
    }

    public String getProcessName() {
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : context.getPackageName();
    }

    /**
     * No account has logged in: the app sets none.
     */
    public String getAccountID() {
        return null;
    }

    public String getVisitorID() {
        return persistentId("visitor_id");
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUUID() {
        return persistentId("uuid");
    }

    /**
     * Null unless a channel is set for the SDK; the app sets none.
     */
    public String getChannel() {
        return null;
    }

    public DistinctIDManager getDistinctIDManager() {
        return distinctIDManager;
    }

    public GaidManager getGaidManager() {
        return gaidManager;
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return deviceInfoManager;
    }

    /**
     * A random id made on first use and kept in the SDK's preferences.
     */
    private String persistentId(String key) {
        String id = SharedPreferenceManager.getInstance().getString(key, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SharedPreferenceManager.getInstance().putString(key, id);
        }
        return id;
    }

    public final class DistinctIDManager {
        /**
         * The visitor id stands for the user while no account id is set (type 1).
         */
        public String getDistinctID() {
            return getVisitorID();
        }

        public int getDistinctIDType() {
            return 1;
        }
    }

    public static final class GaidManager {
        /**
         * The Google advertising id needs Google Play services, which this device does not have.
         */
        public String getGaid() {
            return null;
        }
    }

    public static final class DeviceInfoManager {
        public String getAndroidID(Context context) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public String getUserAgent() {
            return System.getProperty("http.agent");
        }
    }
}
