/*
 * Static helpers for the remote-config flow: parsing a response's params array into
 * RemoteConfigInfo records, tracking whether stored version strings changed, removing duplicates
 * from string lists, and sending request timing and failure logs through LogReporter. None of the
 * methods keep state, except isUpdateVersion, which reads and writes the version_name and
 * version_code keys in SharedPreferenceManager. RemoteConfigDataUtils uses getReceiverInfos to
 * rebuild cached entries for the experiment_history field.
 */
package com.reyun.solar.engine.remoteconfig.util;

import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.remoteconfig.RCGlobal;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.remoteconfig.info.TimeCostInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.OsUtil;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RCUtil {

    /**
     * 从jsonObject中提取出各个参数对应的 RemoteConfigInfo
     * @param jsonObject 包含params数组的object
     * @return 返回List<RemoteConfigInfo>
     */
    public static List<RemoteConfigInfo> getReceiverInfos(JSONObject jsonObject) {
        // Returns an empty list, never null, for a null object or when params is missing or not an
        // array.
        List<RemoteConfigInfo> receiverInfos = new ArrayList<>();
        if (Objects.isNull(jsonObject)) {
            return receiverInfos;
        }
        JSONArray jsonArray = jsonObject.optJSONArray("params");
        if (Objects.isNull(jsonArray)) {
            return receiverInfos;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // A record is created for each element, but it is added only when the element is a
            // non-null object.
            RemoteConfigInfo receiverInfo = new RemoteConfigInfo();
            try {
                JSONObject itemObj = (JSONObject) jsonArray.get(i);
                if (Objects.isNotNull(itemObj)) {
                    receiverInfo.subject_name = itemObj.optString("subject_name");
                    receiverInfo.subject_value = itemObj.optString("subject_value");
                    receiverInfo.name = itemObj.optString("name");
                    receiverInfo.type = itemObj.optInt("type");
                    // Marked 2 so server-delivered entries can be told apart from defaults, which
                    // UserDefaultHelper marks 1.
                    receiverInfo.data_status = 2;
                    // Unlike defaults, value is always kept as a string here, so numbers, booleans
                    // and objects arrive as their text form while type still carries the declared
                    // kind.
                    receiverInfo.value = itemObj.optString("value");
                    // The JSON key is from, but the field is source;
                    // RemoteConfigDataUtils.getJsonArray keeps only entries where it equals 2.
                    receiverInfo.source = itemObj.optInt("from");
                    receiverInfo.group_id = itemObj.optString("group_id");
                    receiverInfo.entity_id = itemObj.optString("entity_id");
                    receiverInfo.status = itemObj.optInt("status");
                    receiverInfos.add(receiverInfo);
                }
            } catch (JSONException e) {
                SolarEngineLogger.error("SE.%s", e.toString());
            }
        }
        return receiverInfos;
    }

    /**
     * 判断应用中的version_name和version_code是否有更新
     *
     * true代表有更新,false代表没更新
     */
    public static boolean isUpdateVersion() {
        // When neither key has been stored yet, the empty defaults cannot match, so the method
        // stores values and reports an update.
        String version_name = SharedPreferenceManager.getInstance().getString("version_name", "");
        String version_code = SharedPreferenceManager.getInstance().getString("version_code", "");
        String appVersionName = OsUtil.getAppVersionString(RCGlobal.getInstance().getContext());
        String appVersionCode = String.valueOf(OsUtil.getAppVersionCode(RCGlobal.getInstance().getContext()));
        if (version_name.equals(appVersionName) &&
                version_code.equals(appVersionCode)) {
            // Returns false only when both stored strings already equal the app's version;
            // otherwise both are overwritten and true is returned, so a call repeated right away
            // returns false.
            return false;
        } else {
            SharedPreferenceManager.getInstance()
                    .putString("version_name", appVersionName);
            SharedPreferenceManager.getInstance()
                    .putString("version_code", appVersionCode);
        }
        return true;
    }

    /**
     * 去重
     *
     * @param list 需要去重的list
     * @return 去重后的list
     */
    public static List<String> removeDuplicate(List<String> list) {
        // Works in place: the caller's list is cleared and refilled in first-seen order, and that
        // same list is returned. Example: [a, b, a, c] becomes [a, b, c]. A null or empty list
        // gives null rather than an empty list, and the list must be modifiable.
        if (Objects.isNotNull(list) && !list.isEmpty()) {
            LinkedHashSet<String> set = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(set);
            return list;
        } else {
            return null;
        }
    }

    /**
     * 上报远程配置请求耗时日志
     *
     * @param logBean 耗时信息
     */
    public static void sendRequestCostCustomEvent(TimeCostInfo logBean) {
        if (Objects.isNull(logBean)) {
            return;
        }
        // The same code passed to the factory is written again below as record_type.
        LogReporter data =
                LogReporter.createLogReporter(20027);

        data.with("user_appkey", logBean.userAppkey);
        data.with("record_type", 20027);
        data.with("request_type", logBean.requestType);
        data.with("user_domain", logBean.userDomain);
        data.with("code", logBean.code);
        data.with("error_message", logBean.errorMessage);
        data.with("retry_count", logBean.retryCount);
        data.with("build_request_body_duration", logBean.buildRequestBodyDuration);
        data.with("api_request_duration", logBean.apiRequestDuration);
        data.with("data_process_duration", logBean.dataProcessDuration);
        data.with("api_total_duration", logBean.apiTotalDuration);
        data.with("param_key", logBean.paramKey);
        // value is added only when a result exists, and it is sent as that result's toString text.
        if (Objects.isNotNull(logBean.result)) {
            data.with("value", logBean.result.toString());
        }
        data.track();
    }

    /**
     * 远程配置请求失败日志上传
     *
     * @param errorDesc   错误描述
     * @param userDomain  userDomain
     * @param paramKey    参数key
     */
    public static void sendRequestFailLog(String errorDesc, String userDomain, String paramKey) {
        // Unlike sendRequestCostCustomEvent, the appkey comes from RCGlobal rather than from the
        // caller, and none of the arguments is checked for null.
        LogReporter reporter = LogReporter.createLogReporter(20003);
        reporter.with("user_appkey", RCGlobal.getInstance().getAppKey());
        reporter.with("record_msg", errorDesc);
        reporter.with("user_domain", userDomain);
        reporter.with("param_key", paramKey);
        reporter.track();
    }

}
