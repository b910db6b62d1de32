/*
 * Stand-in for the analytics SDK's public entry point. The SDK is an ad attribution and analytics
 * service that no registry serves, so this plain replacement only starts the core, records each
 * event it is handed by writing it to the Android log, and delivers an attribution computed from
 * what the device and the app give it.
 */
package com.reyun.solar.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.clickId.baidu.PayloadReader;
import com.reyun.solar.engine.utils.OsUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class SolarEngineManager {

    public static final String TAG = "SolarEngine";

    /**
     * Id of the APK signing-block entry that carries the click id a channel wrote into the app's
     * package.
     */
    public static final int CLICK_ID_BLOCK_ID = 0x63696b64;

    public interface OnAttributionListener {
        void onAttributionSuccess(JSONObject attribution);
    }

    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    private SolarEngineManager() {
    }

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the core with the app key; the attribution is delivered to the listener once started.
     */
    public synchronized void initialize(Context context, String appKey, OnAttributionListener listener) {
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appKey is empty");
        }
        SolarEngine.getInstance().start(context, appKey);
        if (listener != null) {
            listener.onAttributionSuccess(computeAttribution(context));
        }
    }

    public void setCanReportIDs(boolean canReportIDs) {
        SolarEngine.getInstance().setCanReportIDs(canReportIDs);
    }

    public void track(String eventName, JSONObject properties) {
        if (SolarEngine.getInstance().getContext() == null) {
            throw new IllegalStateException("SolarEngine is not initialized");
        }
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public void trackABtestShunt(String groupId, String entityId, int status) {
        try {
            track("_ab_test_shunt", new JSONObject().put("group_id", groupId).put("entity_id", entityId).put("status", status));
        } catch (JSONException e) {
            Log.e(TAG, "trackABtestShunt", e);
        }
    }

    /**
     * The channel comes from the app's manifest, the click id from the app's own APK, the install
     * time from the package manager; without a click id the install counts as organic.
     */
    private JSONObject computeAttribution(Context context) {
        JSONObject attribution = new JSONObject();
        try {
            String clickId = PayloadReader.getString(new File(context.getApplicationInfo().sourceDir), CLICK_ID_BLOCK_ID);
            attribution.put("channel", OsUtil.getAppChannel(context, "UMENG_CHANNEL"));
            attribution.put("click_id", clickId);
            attribution.put("attribution_type", clickId == null ? "organic" : "click");
            attribution.put("install_time", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "attribution", e);
        }
        return attribution;
    }
}
