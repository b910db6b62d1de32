/*
 * Bridges JS to SDK setup, consent state and SolarEngine event tracking. initialize hands off to
 * SdkInitializer, and both initialize and getStatus answer with one status object built from
 * SdkInitializer, SolarEngineer and ConsentStorage. Each tracking method first calls
 * ensureSolarReady, which asks SolarEngineer to initialize with the current Context and rejects
 * with SDK_NOT_INITIALIZED if it is still not ready. It then requires a params object and turns
 * exceptions into error codes. Tracking therefore does not need a prior initialize call, as long
 * as that lazy start succeeds.
 */
package com.evbevio.app.plugins;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.evbevio.app.consent.ConsentStorage;
import com.evbevio.app.solarengine.SolarEngineer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义插件 CustomBridge。
 * 负责提供客户端统一的 SDK 初始化、Consent 状态和 SolarEngine 打点能力。
 */
@CapacitorPlugin(name = "CustomBridge")
public class CustomBridgePlugin extends Plugin {

    private static final String TAG = "CustomBridgePlugin";

    @PluginMethod
    public synchronized void initialize(PluginCall call) {
        if (!SdkInitializer.isInitialized()) {
            SdkInitializer.initializeIfNeeded(getContext());
            Log.d(TAG, "CustomBridge 已按需完成初始化");
        } else {
            Log.d(TAG, "CustomBridge 已初始化，直接返回状态");
        }
        // The status payload is resolved either way. If getContext() was null, SdkInitializer
        // skipped setup and the payload still reports initialized as false.
        call.resolve(buildStatusPayload());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatusPayload());
    }

    @PluginMethod
    public void getConsentStatus(PluginCall call) {
        call.resolve(buildConsentPayload());
    }

    @PluginMethod
    public void trackRegister(PluginCall call) {
        // ensureSolarReady has already rejected the call on failure, so this method must return
        // without resolving or rejecting again.
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject params = call.getObject("params");
        // When getObject yields null, the call is rejected with INVALID_ARGUMENT before
        // SolarEngineer is touched.
        if (params == null) {
            call.reject("params 不能为空", "INVALID_ARGUMENT");
            return;
        }
        try {
            SolarEngineer.getInstance().trackRegisterEvent(params);
            call.resolve();
        } catch (IllegalArgumentException invalid) {
            call.reject(invalid.getMessage(), "INVALID_ARGUMENT", invalid);
        } catch (IllegalStateException notReady) {
            call.reject(notReady.getMessage(), "SDK_NOT_INITIALIZED", notReady);
        } catch (RuntimeException err) {
            call.reject(err.getMessage(), "SOLAR_ENGINE_ERROR", err);
        }
    }

    @PluginMethod
    public void trackLogin(PluginCall call) {
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject params = call.getObject("params");
        if (params == null) {
            call.reject("params 不能为空", "INVALID_ARGUMENT");
            return;
        }
        try {
            // This uses the same readiness guard, params check and error-code mapping as
            // trackRegister; only the SolarEngineer method differs.
            SolarEngineer.getInstance().trackLoginEvent(params);
            call.resolve();
        } catch (IllegalArgumentException invalid) {
            call.reject(invalid.getMessage(), "INVALID_ARGUMENT", invalid);
        } catch (IllegalStateException notReady) {
            call.reject(notReady.getMessage(), "SDK_NOT_INITIALIZED", notReady);
        } catch (RuntimeException err) {
            call.reject(err.getMessage(), "SOLAR_ENGINE_ERROR", err);
        }
    }

    @PluginMethod
    public void trackOrderCreate(PluginCall call) {
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject params = call.getObject("params");
        if (params == null) {
            call.reject("params 不能为空", "INVALID_ARGUMENT");
            return;
        }
        try {
            SolarEngineer.getInstance().trackOrderCreateEvent(params);
            call.resolve();
        } catch (IllegalArgumentException invalid) {
            call.reject(invalid.getMessage(), "INVALID_ARGUMENT", invalid);
        } catch (IllegalStateException notReady) {
            call.reject(notReady.getMessage(), "SDK_NOT_INITIALIZED", notReady);
        } catch (RuntimeException err) {
            call.reject(err.getMessage(), "SOLAR_ENGINE_ERROR", err);
        }
    }

    @PluginMethod
    public void trackPaymentComplete(PluginCall call) {
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject params = call.getObject("params");
        if (params == null) {
            call.reject("params 不能为空", "INVALID_ARGUMENT");
            return;
        }
        try {
            // Payment completion is reported through SolarEngineer's IAP event method.
            SolarEngineer.getInstance().trackIAPEvent(params);
            call.resolve();
        } catch (IllegalArgumentException invalid) {
            call.reject(invalid.getMessage(), "INVALID_ARGUMENT", invalid);
        } catch (IllegalStateException notReady) {
            call.reject(notReady.getMessage(), "SDK_NOT_INITIALIZED", notReady);
        } catch (RuntimeException err) {
            call.reject(err.getMessage(), "SOLAR_ENGINE_ERROR", err);
        }
    }

    @PluginMethod
    public void trackVideoGenerate(PluginCall call) {
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject params = call.getObject("params");
        if (params == null) {
            call.reject("params 不能为空", "INVALID_ARGUMENT");
            return;
        }
        try {
            // A missing, empty or blank action is replaced with "video" in the caller's params
            // object, which is then sent as a convert_action custom event. For example, {action:"
            // "} is sent as {action:"video"}, while {action:"edit"} is kept.
            String action = params.optString("action", null);
            if (action == null || action.trim().isEmpty()) {
                params.put("action", "video");
            }
            SolarEngineer.getInstance().trackCustomActionEvent("convert_action", params);
            call.resolve();
        } catch (IllegalArgumentException invalid) {
            call.reject(invalid.getMessage(), "INVALID_ARGUMENT", invalid);
        } catch (IllegalStateException notReady) {
            call.reject(notReady.getMessage(), "SDK_NOT_INITIALIZED", notReady);
        } catch (RuntimeException err) {
            call.reject(err.getMessage(), "SOLAR_ENGINE_ERROR", err);
        }
    }

    @PluginMethod
    public void getAttribution(PluginCall call) {
        if (!ensureSolarReady(call)) {
            return;
        }
        JSObject ret = new JSObject();
        // A null cached attribution is returned as attribution: null. Otherwise it is re-parsed
        // into a JSObject from its string form, and if that parse throws, the original JSONObject
        // is put instead.
        JSONObject attribution = SolarEngineer.getInstance().getCachedAttribution();
        if (attribution != null) {
            try {
                JSObject attributionObject = new JSObject(attribution.toString());
                ret.put("attribution", attributionObject);
            } catch (JSONException e) {
                ret.put("attribution", attribution);
            }
        } else {
            ret.put("attribution", null);
        }
        ret.put("initialized", SolarEngineer.getInstance().isInitialized());
        long initializedAt = SolarEngineer.getInstance().getInitializedAt();
        // The timestamp is added only when positive, so a value of 0 leaves the key absent rather
        // than sending 0 to JS.
        if (initializedAt > 0) {
            ret.put("initializedAt", initializedAt);
        }
        call.resolve(ret);
    }

    /**
     * Merges SdkInitializer's flags with the consent payload. Each timestamp appears only when its
     * flag is true and its value is above 0. For example, SolarEngine initialized with
     * initializedAt 0 gives solarEngineInitialized true and no solarEngineInitializedAt.
     */
    private JSObject buildStatusPayload() {
        JSObject info = new JSObject();
        info.put("initialized", SdkInitializer.isInitialized());
        if (SdkInitializer.getInitializedAt() > 0) {
            info.put("initializedAt", SdkInitializer.getInitializedAt());
        }
        info.put("alipayInitialized", SdkInitializer.isAlipayInitialized());
        boolean solarInitialized = SdkInitializer.isSolarEngineInitialized();
        info.put("solarEngineInitialized", solarInitialized);
        if (solarInitialized && SdkInitializer.getSolarEngineInitializedAt() > 0) {
            info.put("solarEngineInitializedAt", SdkInitializer.getSolarEngineInitializedAt());
        }
        JSObject consent = buildConsentPayload();
        boolean consentConfirmed = consent.optBoolean("confirmed", false);
        info.put("consentConfirmed", consentConfirmed);
        // buildConsentPayload adds confirmedAt only when it is positive, so has() here also acts
        // as the greater-than-zero check.
        if (consentConfirmed && consent.has("confirmedAt")) {
            info.put("consentConfirmedAt", consent.optLong("confirmedAt", 0L));
        }
        return info;
    }

    private JSObject buildConsentPayload() {
        JSObject payload = new JSObject();
        Context context = getContext();
        // A null Context counts as not confirmed, so ConsentStorage is never called with null.
        boolean confirmed = context != null && ConsentStorage.isConfirmed(context);
        payload.put("confirmed", confirmed);
        if (confirmed && context != null) {
            long confirmedAt = ConsentStorage.getConfirmedAt(context);
            if (confirmedAt > 0) {
                payload.put("confirmedAt", confirmedAt);
            }
        }
        return payload;
    }

    private boolean ensureSolarReady(PluginCall call) {
        // Every tracking request asks SolarEngineer to initialize with the current Context before
        // isInitialized is checked, so tracking can work without an earlier initialize call.
        SolarEngineer.getInstance().ensureInitialized(getContext());
        if (!SolarEngineer.getInstance().isInitialized()) {
            call.reject("SolarEngine 尚未初始化，请先调用 initialize", "SDK_NOT_INITIALIZED");
            return false;
        }
        return true;
    }
}
