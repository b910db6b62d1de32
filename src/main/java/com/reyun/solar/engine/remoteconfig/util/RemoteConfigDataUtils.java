/*
 * Builds the JSON request body for a remote-config fetch from SDK identity values, device and app
 * details, custom id objects, event and user properties, and past experiment assignments.
 * composeBody gathers these from SolarEngine, RCGlobal, OsUtil, NetworkManager and
 * SharedPreferenceManager. When a cached response is stored under reciever_result,
 * RCUtil.getReceiverInfos parses it and getJsonArray reduces it to entity and group ids. Any
 * exception inside the try block stops the filling, but the partly filled body is still returned,
 * so callers never get null from that path.
 */
package com.reyun.solar.engine.remoteconfig.util;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.oaid.OaidManager;
import com.reyun.solar.engine.remoteconfig.RCGlobal;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.NetworkManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.OsUtil;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程配置的数据填充
 */
public class RemoteConfigDataUtils {

    /**
     * 填充参数
     *
     */
    public static JSONObject composeBody() {
        JSONObject body = new JSONObject();
        // These two reads sit outside the try block, so an exception here reaches the caller
        // instead of being logged.
        String distinctID = SolarEngine.getInstance().getDistinctIDManager().getDistinctID();
        int distinctIDType = SolarEngine.getInstance().getDistinctIDManager().getDistinctIDType();
        try {
            body.put("_appkey", RCGlobal.getInstance().getAppKey());
            body.put("_source_type", "sdk");
            body.put("_account_id", SolarEngine.getInstance().getAccountID());
            body.put("_visitor_id", SolarEngine.getInstance().getVisitorID());
            body.put("_session_id", SolarEngine.getInstance().getSessionID());
            //匿名ID
            if (Objects.isNotEmpty(distinctID)) {
                // Added only when non-empty, and trimmed first; the id type below is written
                // either way.
                body.put("_distinct_id", distinctID.trim());
            }
            //匿名ID类型
            body.put("_distinct_id_type", distinctIDType);
            // A missing combination_id is sent as an empty string rather than left out.
            body.put("_combination_id", SharedPreferenceManager.getInstance().getString("combination_id", ""));
            body.put("_uuid", SolarEngine.getInstance().getUUID());
            Context context = SolarEngine.getInstance().getContext();
            // Device identifiers are added only when isCanReportIDs allows it, and each one only
            // when it is non-empty.
            if (SolarEngine.getInstance().isCanReportIDs()) {
                String gaid = SolarEngine.getInstance().getGaidManager().getGaid();
                if (!TextUtils.isEmpty(gaid)) {
                    body.put("", gaid);
                }
                String oAid = OaidManager.getInstance().getOaid();
                if (!TextUtils.isEmpty(oAid)) {
                    body.put("_oaid", oAid);
                }
                String androidId = SolarEngine.getInstance().getDeviceInfoManager().getAndroidID(context);
                if (!TextUtils.isEmpty(androidId)) {
                    body.put("_android_id", androidId);
                }
            }
            body.put("_ua", SolarEngine.getInstance().getDeviceInfoManager().getUserAgent());
            body.put("_language", OsUtil.getLocalLanguage());
            body.put("_manufacturer", OsUtil.getManufacturer());
            body.put("_platform", 1);
            body.put("_os_type", OsUtil.getOSType());
            body.put("_os_version", OsUtil.getOSVersion());
            body.put("_device_model", OsUtil.getDeviceModel());
            body.put("_screen_height", OsUtil.getHeight(context));
            body.put("_screen_width", OsUtil.getWidth(context));
            // 2 for tablets and 1 otherwise, as OsUtil.isTablet decides.
            body.put("_device_type", OsUtil.isTablet(context) ? 2 : 1);
            body.put("_network_type", NetworkManager.getNetworkConnectionState(context));
            body.put("_app_version", OsUtil.getAppVersionString(context));
            // Sent as a string, unlike numeric fields such as _platform.
            body.put("_app_version_code", String.valueOf(OsUtil.getAppVersionCode(context)));
            body.put("_package_name", OsUtil.getPackageName(context));
            body.put("_app_name", OsUtil.getAppName(context));
            String channel = SolarEngine.getInstance().getChannel();
            // Falls back to a channel read from the app through OsUtil.getAppChannel when
            // SolarEngine has none set.
            if (Objects.isEmpty(channel)) {
                channel = OsUtil.getAppChannel(context, "UMENG_CHANNEL");
            }
            body.put("_channel", channel);
            // The three custom id objects are added only when non-null, while the event and user
            // properties below are put as returned, and JSONObject.put with a null value removes
            // the key.
            JSONObject customProps = RCGlobal.getInstance().getCustomIDProperties();
            if (Objects.isNotNull(customProps)) {
                body.put("_custom_id", customProps);
            }
            JSONObject eventCustomProps = RCGlobal.getInstance().getCustomIDEventProperties();
            if (Objects.isNotNull(eventCustomProps)) {
                body.put("_event_custom_id", eventCustomProps);
            }
            JSONObject userCustomProps = RCGlobal.getInstance().getCustomIDUserProperties();
            if (Objects.isNotNull(userCustomProps)) {
                body.put("_user_custom_id", userCustomProps);
            }
            body.put("event_properties", RCGlobal.getInstance().getEventProperties());
            body.put("user_properties", RCGlobal.getInstance().getUserProperties());

            // A stored value that is not valid JSON makes the JSONObject constructor throw, so
            // experiment_history is left out and only the log call runs.
            String receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            if (Objects.isNotEmpty(receiverResult)) {
                List<RemoteConfigInfo> receiverInfoList = RCUtil.getReceiverInfos(new JSONObject(receiverResult));//本地缓存的返回数据
                JSONArray jsonArray = getJsonArray(receiverInfoList);
                // experiment_history is omitted when no cached entry has source 2.
                if (jsonArray.length() > 0) {
                    body.put("experiment_history", jsonArray);
                }
            }
        } catch (Exception ex) {
            SolarEngineLogger.error("RemoteConfigDataUtils", "composeBody", ex);
        }
        return body;
    }

    /**
     * 将list转为JSONArray
     *
     * @param receiverInfoList 由RemoteConfigInfo组成的List
     */
    public static JSONArray getJsonArray(List<RemoteConfigInfo> receiverInfoList) throws JSONException {
        // receiverInfoList must not be null, and an empty list gives an empty array. Only entries
        // with source 2 are kept, each reduced to its entity_id and group_id. Example: cached
        // entries with sources 1, 2 and 2 give a two-element array.
        JSONArray jsonArray = new JSONArray();
        if (!receiverInfoList.isEmpty()) {
            for (RemoteConfigInfo receiverInfo : receiverInfoList) {
                if (Objects.isNotNull(receiverInfo)) {
                    if (receiverInfo.source == 2) {
                        JSONObject item = new JSONObject();
                        // Ids parsed by getReceiverInfos are never null, because optString returns
                        // an empty string for absent keys, so both keys are present for such
                        // entries.
                        item.put("entity_id", receiverInfo.entity_id);
                        item.put("group_id", receiverInfo.group_id);
                        jsonArray.put(item);
                    }
                }
            }
        }
        return jsonArray;
    }
}
