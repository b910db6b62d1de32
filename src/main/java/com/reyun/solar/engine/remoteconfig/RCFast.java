/*
 * Answers remote-config lookups locally, from the stored server values in SeDbManager and then the
 * user defaults held by UserDefaultHelper, without any network request. Stored values take
 * precedence, and defaults only fill names the store lacks. Reading a stored value with a non-null
 * value can report an A/B test shunt event once per subject, group, entity and app key, recorded
 * in the database so later reads skip it. Most public getters also send a timing event through
 * RCUtil; the WithOutTimeCostInfo variants do the same lookup silently.
 */
package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.flow.UserDefaultHelper;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.remoteconfig.info.TimeCostInfo;
import com.reyun.solar.engine.remoteconfig.util.RCUtil;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ************************************************
 * 各种方法获取数据
 * ************************************************
 */
public class RCFast {

    public static final String TAG = "RCFast";

    private RCFast() {
    }

    /**
     * Holder-class singleton: INSTANCE is created when getInstance first touches ClassHolder, and
     * the JVM's class initialisation makes that creation happen once.
     */
    public static final class ClassHolder {
        public static final RCFast INSTANCE = new RCFast();
    }

    public static RCFast getInstance() {
        return ClassHolder.INSTANCE;
    }


    private void setApiTotalDurationAndSendEvent(long apiTotalDurationStart, String paramKey, Object result) {
        // No request is made on these paths, so code and retryCount get -1 and the build and
        // request durations are zero; data-process and total duration both measure from the
        // caller's start time, read by two separate clock calls.
        TimeCostInfo timeCostInfo = new TimeCostInfo();
        timeCostInfo.code = -1;
        timeCostInfo.errorMessage = "";
        timeCostInfo.userAppkey = RCGlobal.getInstance().getAppKey();
        timeCostInfo.retryCount = -1;
        timeCostInfo.buildRequestBodyDuration = 0;
        timeCostInfo.apiRequestDuration = 0;
        timeCostInfo.dataProcessDuration = System.currentTimeMillis() - apiTotalDurationStart;
        timeCostInfo.apiTotalDuration = System.currentTimeMillis() - apiTotalDurationStart;
        timeCostInfo.paramKey = paramKey;
        timeCostInfo.result = result;
        RCUtil.sendRequestCostCustomEvent(timeCostInfo);
    }

    // 上报分流事件
    private void trackShunt(RemoteConfigInfo remoteConfigInfo) {
        // Called for each value actually read, so a key lookup or a full merge can both trigger
        // the shunt report.
        if (Objects.isNull(remoteConfigInfo)) {
            return;
        }
        int data_status = remoteConfigInfo.data_status;
        int source = remoteConfigInfo.source;
        String subjectValue = remoteConfigInfo.subject_value;
        String groupId = remoteConfigInfo.group_id;
        String entityId = remoteConfigInfo.entity_id;
        int status = remoteConfigInfo.status;
        String appKey = RCGlobal.getInstance().getAppKey();
        boolean isReportShuntEvent = false;
        // The deduplication query runs only when all four strings are non-empty; otherwise
        // isReportShuntEvent stays false and the event may be tracked again on every read.
        if (Objects.isNotEmpty(subjectValue) && Objects.isNotEmpty(groupId) && Objects.isNotEmpty(entityId) &&
                Objects.isNotEmpty(appKey)) {
            isReportShuntEvent = SeDbManager.getInstance().isReportShuntEvent(remoteConfigInfo.subject_value, remoteConfigInfo.group_id, remoteConfigInfo.entity_id, RCGlobal.getInstance().getAppKey());
        }
        // Example: data_status 0, source 2 and no stored row gives a tracked event plus an insert;
        // source 1 or data_status 1 does nothing.
        if (data_status != 1 && !isReportShuntEvent && source == 2) {//属于在线值 而且之前没有进行过该实验组的上报  则进行上报以及插入数据库
            SolarEngineManager.getInstance().trackABtestShunt(groupId, entityId, status);
            // Same guard as the lookup, so a row is only recorded when it can later be found by
            // all four keys.
            if (Objects.isNotEmpty(subjectValue) && Objects.isNotEmpty(groupId) && Objects.isNotEmpty(entityId) &&
                    Objects.isNotEmpty(appKey)) {
                SeDbManager.getInstance().insertShunt(subjectValue, groupId, entityId, appKey);
            }
        }
    }

    /**
     * Builds the same merged object as the no-argument overload, without the timing event, and
     * returns it through an unchecked cast to V.
     */
    public <V> V getRemoteConfigValueFast(V defaultValue) {
        List<RemoteConfigInfo> remoteConfigInfos = SeDbManager.getInstance().findRemoteConfigInfos();
        JSONObject nameValueResult = new JSONObject();
        // Stored entries go in first; each with a name and non-null value is put, replacing any
        // earlier entry of the same name, and may trigger shunt tracking.
        if (Objects.isNotNull(remoteConfigInfos) && !remoteConfigInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : remoteConfigInfos) {
                if (Objects.isNotNull(remoteConfigInfo)) {
                    try {
                        if (Objects.isNotEmpty(remoteConfigInfo.name) && Objects.isNotNull(remoteConfigInfo.value)) {
                            nameValueResult.put(remoteConfigInfo.name, remoteConfigInfo.value);
                            trackShunt(remoteConfigInfo);
                        }
                    } catch (JSONException e) {
                        SolarEngineLogger.error(TAG, "V.getRemoteConfigValueFast remoteConfigInfo Exception:", e);
                    }
                }
            }
        }

        List<RemoteConfigInfo> cacheResultInfos = UserDefaultHelper.getInstance().getUserDefaultCache();
        // getUserDefaultCache is used without a null check. Defaults only fill names not already
        // present: stored color=red plus defaults color=blue, size=3 gives {color:red, size:3}.
        if (!cacheResultInfos.isEmpty()) {
            for (RemoteConfigInfo cacheResultInfo : cacheResultInfos) {
                if (Objects.isNotNull(cacheResultInfo)) {
                    try {
                        if (Objects.isNotEmpty(cacheResultInfo.name) && !nameValueResult.has(cacheResultInfo.name) && Objects.isNotNull(cacheResultInfo.value)) {
                            nameValueResult.put(cacheResultInfo.name, cacheResultInfo.value);
                        }
                    } catch (JSONException e) {
                        SolarEngineLogger.error(TAG, "V.getRemoteConfigValueFast cacheResultInfos Exception:", e);
                    }
                }
            }
        }
        return (V) nameValueResult;
    }

    /**
     * Same merge as the generic overload, followed by a timing event with a null paramKey and the
     * whole merged object as the result.
     */
    public JSONObject getRemoteConfigValueFast() {
        long apiTotalDurationStart = System.currentTimeMillis();
        List<RemoteConfigInfo> remoteConfigInfos = SeDbManager.getInstance().findRemoteConfigInfos();
        JSONObject nameValueResult = new JSONObject();
        if (Objects.isNotNull(remoteConfigInfos) && !remoteConfigInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : remoteConfigInfos) {
                if (Objects.isNotNull(remoteConfigInfo)) {
                    try {
                        if (Objects.isNotEmpty(remoteConfigInfo.name) && Objects.isNotNull(remoteConfigInfo.value)) {
                            nameValueResult.put(remoteConfigInfo.name, remoteConfigInfo.value);
                            trackShunt(remoteConfigInfo);
                        }
                    } catch (JSONException e) {
                        SolarEngineLogger.error(TAG, "getRemoteConfigValueFast remoteConfigInfo Exception:", e);
                    }
                }
            }
        }

        List<RemoteConfigInfo> cacheResultInfos = UserDefaultHelper.getInstance().getUserDefaultCache();
        if (!cacheResultInfos.isEmpty()) {
            for (RemoteConfigInfo cacheResultInfo : cacheResultInfos) {
                if (Objects.isNotNull(cacheResultInfo)) {
                    try {
                        if (Objects.isNotEmpty(cacheResultInfo.name) && !nameValueResult.has(cacheResultInfo.name) && Objects.isNotNull(cacheResultInfo.value)) {
                            nameValueResult.put(cacheResultInfo.name, cacheResultInfo.value);
                        }
                    } catch (JSONException e) {
                        SolarEngineLogger.error(TAG, "getRemoteConfigValueFast cacheResultInfos Exception:", e);
                    }
                }
            }
        }
        setApiTotalDurationAndSendEvent(apiTotalDurationStart, null, nameValueResult);//埋点
        return nameValueResult;
    }

    public Object getRemoteConfigValueFromKeyFast(String paramKey) {
        long apiTotalDurationStart = System.currentTimeMillis();
        // An empty key returns null before any timing event is sent.
        if (Objects.isEmpty(paramKey)) {
            return null;
        }
        // The store is checked first; the user-default cache is consulted only when no stored
        // entry exists for the key.
        RemoteConfigInfo remoteConfigInfo = SeDbManager.getInstance().findOne(paramKey);
        if (Objects.isNull(remoteConfigInfo)) {
            remoteConfigInfo = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        // A miss is still reported, with a null result, before returning.
        if (Objects.isNull(remoteConfigInfo)) {
            setApiTotalDurationAndSendEvent(apiTotalDurationStart, paramKey, null);
            return null;
        }
        Object value = getValueFromRemoteConfigInfo(remoteConfigInfo);
        setApiTotalDurationAndSendEvent(apiTotalDurationStart, paramKey, value);//埋点
        return value;
    }

    /**
     * The default is returned when the key is empty, missing, or has a null value or one whose type
     * differs from the default's.
     */
    public <V> V getRemoteConfigValueFromKeyFast(String paramKey, V defaultValue) {
        // Timing events are sent on both hit and miss, but not for an empty key. A null from the
        // typed lookup means the stored value was null or failed the cast, and the default is
        // returned instead.
        long apiTotalDurationStart = System.currentTimeMillis();
        if (!Objects.isEmpty(paramKey)) {
            RemoteConfigInfo remoteConfigInfo = SeDbManager.getInstance().findOne(paramKey);
            if (Objects.isNull(remoteConfigInfo)) {
                remoteConfigInfo = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
            }
            if (Objects.isNull(remoteConfigInfo)) {
                setApiTotalDurationAndSendEvent(apiTotalDurationStart, paramKey, null);
                return defaultValue;
            }
            V value = getValueFromRemoteConfigInfo(remoteConfigInfo, defaultValue);
            setApiTotalDurationAndSendEvent(apiTotalDurationStart, paramKey, value);//埋点
            if (Objects.isNotNull(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    public Object getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(String paramKey) {
        // Same lookup order and results as the single-argument timed overload, with no timing
        // event.
        if (Objects.isEmpty(paramKey)) {
            return null;
        }
        RemoteConfigInfo remoteConfigInfo = SeDbManager.getInstance().findOne(paramKey);
        if (Objects.isNull(remoteConfigInfo)) {
            remoteConfigInfo = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        if (Objects.isNull(remoteConfigInfo)) {
            return null;
        }
        Object value = getValueFromRemoteConfigInfo(remoteConfigInfo);
        return value;
    }


    public <V> V getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(String paramKey, V defaultValue) {
        // Same lookup and default rules as the timed typed overload, with no timing event.
        if (!Objects.isEmpty(paramKey)) {
            RemoteConfigInfo remoteConfigInfo = SeDbManager.getInstance().findOne(paramKey);
            if (Objects.isNull(remoteConfigInfo)) {
                remoteConfigInfo = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
            }
            if (Objects.isNull(remoteConfigInfo)) {
                return defaultValue;
            }
            V value = getValueFromRemoteConfigInfo(remoteConfigInfo, defaultValue);
            if (Objects.isNotNull(value)) {
                return value;
            }
        }
        return defaultValue;
    }


    public Object getValueFromRemoteConfigInfo(RemoteConfigInfo remoteConfigInfo) {
        // Returns the raw stored value; shunt tracking happens only when that value is non-null.
        if (Objects.isNull(remoteConfigInfo)) {
            return null;
        }
        Object value = remoteConfigInfo.value;
        if (Objects.isNotNull(value)) {
            trackShunt(remoteConfigInfo);
        }
        return value;
    }

    public <V> V getValueFromRemoteConfigInfo(RemoteConfigInfo remoteConfigInfo, V defaultValue) {
        if (Objects.isNull(remoteConfigInfo)) {
            return defaultValue;
        }
        // Tracking happens before the type check, so a value rejected by the cast below is still
        // reported as read.
        Object value = remoteConfigInfo.value;
        if (Objects.isNotNull(value)) {
            trackShunt(remoteConfigInfo);
        }
        //指当前值不为空的情况下
        try {
            if (Objects.isNotNull(value)) {
                // With a null default the value is returned through an unchecked cast; otherwise
                // Class.cast throws on a type mismatch, which is caught and logged before the
                // default is returned. Example: default Integer 5 and stored Integer 7 gives 7,
                // but stored String "7" gives 5.
                return Objects.isNull(defaultValue) ? (V) value : (V) defaultValue.getClass().cast(value);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getValueFromRemoteConfigInfo Exception:", e);
        }
        return defaultValue;
    }

}
