/*
 * Wraps the SolarEngine SDK behind one process-wide instance. ensureInitialized starts the SDK
 * with the app key and records when it did, and markConsentGranted lets the SDK report device ids.
 * The track methods check each event's required fields before passing the event on, and they throw
 * IllegalStateException until a start has succeeded, so callers must initialize first. Attribution
 * that the SDK hands back through its start callback is kept in a volatile field and read with
 * getCachedAttribution.
 */
package com.evbevio.app.solarengine;

import android.content.Context;
import android.util.Log;

import com.evbevio.app.R;
import com.reyun.solar.engine.SolarEngineManager;

import org.json.JSONObject;

/**
 * SolarEngine 埋点 SDK 的统一入口：初始化、隐私授权、事件打点和归因缓存。
 */
public final class SolarEngineer {

    private static final String TAG = "SolarEngineer";
    private static final String PAY_AMOUNT = "payAmount";
    private static final SolarEngineer INSTANCE = new SolarEngineer();

    /**
     * Volatile so unsynchronized readers such as isInitialized and track see a start made under
     * the lock in ensureInitialized; it turns true only after the SDK call returned without
     * throwing.
     */
    private volatile boolean initialized = false;
    /**
     * Wall-clock milliseconds of the successful start; it stays 0 until then.
     */
    private volatile long initializedAt = 0L;
    /**
     * Written by the SDK's attribution callback, which may run on another thread; it is null until
     * that callback has run.
     */
    private volatile JSONObject cachedAttribution;

    private SolarEngineer() {}

    public static SolarEngineer getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK once with the app key from the app's resources; a null context or a failed
     * start leaves it uninitialized, so a later call tries again.
     */
    public synchronized void ensureInitialized(Context context) {
        if (initialized || context == null) {
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            // The SDK always gets the application context, whatever kind of context the caller
            // passed.
            SolarEngineManager.getInstance().initialize(appContext, appContext.getString(R.string.solar_engine_app_key),
                    attribution -> cachedAttribution = attribution);
            // Set before initialized, so a reader who sees initialized as true also sees the time,
            // because both are volatile writes in this order.
            initializedAt = System.currentTimeMillis();
            initialized = true;
            Log.d(TAG, "SolarEngine 初始化完成");
        } catch (RuntimeException e) {
            Log.e(TAG, "SolarEngine 初始化失败: " + e.getMessage());
        }
    }

    /**
     * From now on the SDK may read and report device ids.
     */
    public void markConsentGranted(Context context) {
        SolarEngineManager.getInstance().setCanReportIDs(true);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getInitializedAt() {
        return initializedAt;
    }

    public JSONObject getCachedAttribution() {
        return cachedAttribution;
    }

    public void trackRegisterEvent(JSONObject params) {
        track("register", params, "registerType");
    }

    public void trackLoginEvent(JSONObject params) {
        track("login", params, "loginType");
    }

    public void trackOrderCreateEvent(JSONObject params) {
        // Order events need a string orderId and currencyType and a numeric payAmount; purchase
        // events add a string payType.
        track("order", params, "orderId", PAY_AMOUNT, "currencyType");
    }

    public void trackIAPEvent(JSONObject params) {
        track("purchase", params, "orderId", PAY_AMOUNT, "currencyType", "payType");
    }

    public void trackCustomActionEvent(String eventName, JSONObject params) {
        // A blank name such as three spaces counts as empty; custom events require no particular
        // fields.
        if (eventName == null || eventName.trim().isEmpty()) {
            throw new IllegalArgumentException("eventName 不能为空");
        }
        track(eventName, params);
    }

    /**
     * The SDK must be started; each required field must be there, the amount a number and the
     * others non-blank strings.
     */
    private void track(String eventName, JSONObject params, String... requiredFields) {
        if (!initialized) {
            throw new IllegalStateException("SolarEngine 尚未初始化");
        }
        for (String field : requiredFields) {
            // opt yields null for a missing key, and null fails both the Number test and the
            // String test.
            Object value = params.opt(field);
            // Example: a payAmount of "9.9" is a String, not a Number, so it fails with the number
            // message; a currencyType of " " trims to empty and fails with the string message.
            if (PAY_AMOUNT.equals(field) ? !(value instanceof Number)
                    : !(value instanceof String) || ((String) value).trim().isEmpty()) {
                throw new IllegalArgumentException(field + (PAY_AMOUNT.equals(field) ? " 必须是数字" : " 必须是非空字符串"));
            }
        }
        SolarEngineManager.getInstance().track(eventName, params);
    }
}
