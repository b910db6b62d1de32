/*
 * Fetches remote configuration from a server and answers a caller's callback with one key's value
 * or with the whole set, in an untyped and a generic flavour. A public requestRemoteConfig call
 * queues a start step on a single background thread. That step resets the timing state, builds the
 * request body and adds a RemoteConfigRequest whose two lambdas route failures to
 * handlerErrorResponse and successes to handlerResponse. On success the data is stored in shared
 * preferences, merged into the local cache and mined for group id lists, and the value is then
 * read through RCFast; on failure the cached value is read instead. Most answers pass through
 * sendRequestCost, which turns the instance-wide timestamp fields and timeCostInfo into a reported
 * cost event, so a later fetch overwrites what an earlier one left there.
 */
package com.reyun.solar.engine.remoteconfig.api;

import android.os.SystemClock;

import com.reyun.solar.engine.network.NetworkResponse;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.RequestQueue;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.network.toolbox.Volley;
import com.reyun.solar.engine.remoteconfig.OnRemoteConfigReceivedData;
import com.reyun.solar.engine.remoteconfig.OnRemoteConfigReceivedGenericsData;
import com.reyun.solar.engine.remoteconfig.RCFast;
import com.reyun.solar.engine.remoteconfig.RCGlobal;
import com.reyun.solar.engine.remoteconfig.RemoteConfigManager;
import com.reyun.solar.engine.remoteconfig.flow.LocalCacheHelper;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.remoteconfig.info.TimeCostInfo;
import com.reyun.solar.engine.remoteconfig.util.RCUtil;
import com.reyun.solar.engine.remoteconfig.util.RemoteConfigDataUtils;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.store.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取远程配置服务
 */
public final class GetRemoteConfigService {
    public static final String TAG = "RemoteConfigService";
    /**
     * Runs each fetch start on one named thread, in the order the requestRemoteConfig calls
     * arrive, so the start steps never overlap each other.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> new Thread(r, "SE_REMOTE_CONFIG_REPORT"));
    /**
     * Only read by setTimeCostInfo to derive retryCount: 0 stays 0, and any other value n reports
     * n - 1, so 3 gives 2.
     */
    public volatile int count = 0;
    /**
     * Created lazily by createRequestQueue on the first fetch and reused for every later request.
     */
    public RequestQueue requestQueue;
    // 时间消耗信息
    public TimeCostInfo timeCostInfo;
    //fetch请求开始时间（单位ms）
    public long fetchTime = 0;
    //请求准备时间（单位ms）
    public long requestTime = 0;
    //响应处理时间（单位ms）
    public long responseTime = 0;
    //响应处理完成时间（单位ms）
    public long lastTime = 0;
    // 异常信息
    public String errorMessage = "";

    /**
     * 启动获取远程配置服务
     *
     * @param paramKey 要获取的具体的一个key
     */
    private void startFetchRemoteConfig(String paramKey, OnRemoteConfigReceivedData callBack) {
        // Each fetch gets a fresh TimeCostInfo and error message, so host, request type and error
        // from an earlier request do not carry over.
        timeCostInfo = new TimeCostInfo();
        errorMessage = "";
        //初始化请求开始时间（单位ms）
        fetchTime = SystemClock.elapsedRealtime();
        //组装请求Body参数
        JSONObject body = RemoteConfigDataUtils.composeBody();
        // Logs the full request body at debug level before timing of the request itself starts.
        SolarEngineLogger.debug(TAG, "body:" + body);
        //设置请求准备完成，即将要请求时间（开始请求时间，单位ms）
        requestTime = SystemClock.elapsedRealtime();
        //Volley请求
        createRequestQueue();
        // Headers are an empty map; the callback and key travel inside the request's lambdas
        // rather than in any field.
        requestQueue.add(createRequest(new HashMap<>(), body, callBack, paramKey));
    }

    /**
     * 启动获取远程配置服务
     *
     * @param paramKey     要获取的具体的一个key
     * @param defaultValue 要获取的具体的一个value的默认值
     */
    private <V> void startFetchRemoteConfigWithReturnGenerics(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> callBack) {
        // As in the untyped variant, fresh timing and error state keep the cost event from
        // reporting a previous fetch's host or error.
        timeCostInfo = new TimeCostInfo();
        errorMessage = "";
        //初始化请求开始时间（单位ms）
        fetchTime = SystemClock.elapsedRealtime();
        //组装请求Body参数
        JSONObject body = RemoteConfigDataUtils.composeBody();
        SolarEngineLogger.debug(TAG, "body:" + body);
        //设置请求准备完成，即将要请求时间（开始请求时间，单位ms）
        requestTime = SystemClock.elapsedRealtime();
        //Volley请求
        createRequestQueue();
        // The default value is captured by the lambdas so both the error and the success path can
        // fall back to it.
        requestQueue.add(createRequestWithReturnGenerics(new HashMap<>(), body, callBack, paramKey, defaultValue));
    }

    /**
     * 构造远程配置请求协议
     *
     * @param headerMap 请求的头部参数
     * @param body      请求的body
     */
    private RemoteConfigRequest createRequest(Map<String, String> headerMap, JSONObject body, OnRemoteConfigReceivedData callBack,
                                              String paramKey) {
        // Both listeners receive the request itself, which configTimeCostInfo needs to read the
        // host and transport type from its stack.
        RemoteConfigRequest request = new RemoteConfigRequest(body,
                (error, response) -> handlerErrorResponse(error, paramKey, callBack, response),
                (params, response) -> handlerResponse(params, callBack, paramKey, response));

        // Retrying is switched on for server, connection and unknown-host errors; how the retries
        // run is left to the request class.
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryUnKnownHostErrors(true);
        //组装请求头部参数
        request.setHeader(headerMap);
        //组装请求的查询参数（params）
        request.setParams(new HashMap<>());
        // Headers and query params are both empty, so everything the server gets is in the body.
        return request;
    }

    /**
     * 构造远程配置请求协议
     *
     * @param headerMap    请求的头部参数
     * @param body         请求的body
     * @param callBack     回调的数据类型定义
     * @param paramKey     获取某个参数的service的key
     * @param defaultValue 获取某个参数的service的value的默认值
     */
    private <V> RemoteConfigRequest createRequestWithReturnGenerics(Map<String, String> headerMap, JSONObject body, OnRemoteConfigReceivedGenericsData<V> callBack,
                                                                    String paramKey, V defaultValue) {
        // Same wiring as createRequest, but the lambdas call the generic handlers that also carry
        // defaultValue.
        RemoteConfigRequest request = new RemoteConfigRequest(body,
                (error, response) -> handlerErrorResponse(error, paramKey, callBack, defaultValue, response),
                (params, response) -> handlerResponse(params, callBack, paramKey, defaultValue, response));

        request.setShouldRetryServerErrors(true);
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryUnKnownHostErrors(true);
        //组装请求头部参数
        request.setHeader(headerMap);
        //组装请求的查询参数（params）
        request.setParams(new HashMap<>());
        return request;
    }

    /**
     * 创建Volley的请求队列
     */
    private void createRequestQueue() {
        // Only called from the start steps, which run on the single executor thread, so the check
        // and the assignment below never race each other.
        if (requestQueue != null) {
            return;
        }
        requestQueue = Volley.newCommonRequestQueue();
    }

    /**
     * 全量获取远程配置值
     *
     * @param defaultValue 泛型值
     * @param callBack     回调的数据类型定义
     * @param <V>          泛型
     */
    private <V> void getAllRemoteConfigValueFromKeyAsync(V defaultValue, OnRemoteConfigReceivedGenericsData<V> callBack) {
        // With no callback nothing is read and no cost event is sent.
        if (Objects.isNull(callBack)) {
            return;
        }
        // Reads the whole configuration from RCFast, passing defaultValue through.
        V result = RCFast.getInstance().getRemoteConfigValueFast(defaultValue);
        sendRequestCost(RemoteConfigManager.PARAM_KEY_FETCH_ALL, result);
        callBack.onResult(result);
    }

    /**
     * 根据key获取远程配置值
     *
     * @param paramKey                  具体key
     * @param callBack                  回调
     * @param remoteConfigInfoArrayList 远程配置新增的上下文的环境的List
     */
    private void getRemoteConfigValueFromKeyAsync(String paramKey, OnRemoteConfigReceivedData callBack, List<RemoteConfigInfo> remoteConfigInfoArrayList) {
        // Searches the fresh response list for the first entry named paramKey; a non-null value
        // from it is reported and delivered, otherwise the value comes from the RCFast cache. For
        // a list [a, b] and key "b", entry a is skipped and b's value is used; if b yields null,
        // the cache lookup below runs instead.
        try {
            Object result = null;
            if (!remoteConfigInfoArrayList.isEmpty()) {
                for (RemoteConfigInfo remoteConfigInfo : remoteConfigInfoArrayList) {
                    if (Objects.isNull(remoteConfigInfo)) {
                        continue;
                    }
                    // An entry with a null name throws here, and the catch at the end only logs
                    // it, so the callback is not called.
                    if (!remoteConfigInfo.name.equals(paramKey)) {
                        continue;
                    }
                    result = RCFast.getInstance().getValueFromRemoteConfigInfo(remoteConfigInfo);
                    if (Objects.isNotNull(result)) {
                        sendRequestCost(paramKey, result);
                        if (Objects.isNotNull(callBack)) {
                            callBack.onResult(result);
                        }
                    }
                    // Stops at the first matching entry even when its value was null; later
                    // entries with the same name are never looked at.
                    break;
                }
                // A non-null result means the match was already reported and delivered above (or
                // skipped for a null callback), so nothing more is done.
                if (Objects.isNotNull(result)) {
                    return;
                }
                // Falls back to the cached value when the response had no usable entry; the cost
                // event is sent even when there is no callback.
                result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
                sendRequestCost(paramKey, result);
                if (Objects.isNull(callBack)) {
                    return;
                }
            } else {
                //根据key获取远程配置
                result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
                sendRequestCost(paramKey, result);
                if (Objects.isNull(callBack)) {
                    return;
                }
            }

            // The result can be null here and is handed to the callback unchanged.
            callBack.onResult(result);
        } catch (Exception e) {
            // In this untyped variant an exception is only logged and the callback never fires,
            // unlike the generic variant, which answers with defaultValue.
            SolarEngineLogger.error(TAG, e.toString());
        }
    }

    /**
     * 根据key获取远程配置值
     *
     * @param paramKey                  具体key
     * @param defaultValue              泛型值
     * @param callBack                  回调
     * @param remoteConfigInfoArrayList 远程配置新增的上下文的环境的List
     */
    private <V> void getRemoteConfigValueFromKeyAsync(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> callBack,
                                                      List<RemoteConfigInfo> remoteConfigInfoArrayList) {
        try {
            Object result = null;
            if (!remoteConfigInfoArrayList.isEmpty()) {
                for (RemoteConfigInfo remoteConfigInfo : remoteConfigInfoArrayList) {
                    if (Objects.isNull(remoteConfigInfo)) {
                        continue;
                    }
                    if (!remoteConfigInfo.name.equals(paramKey)) {
                        continue;
                    }
                    // Converts the matching entry's value with defaultValue, unlike the untyped
                    // lookup.
                    result = RCFast.getInstance().getValueFromRemoteConfigInfo(remoteConfigInfo, defaultValue);
                    if (Objects.isNotNull(result)) {
                        sendRequestCost(paramKey, result);
                        if (Objects.isNotNull(callBack)) {
                            // Unchecked cast: generics are erased, so no type check happens here
                            // and a value of another type reaches the callback as it is.
                            callBack.onResult((V) result);
                        }
                    }
                    break;
                }
                if (Objects.isNotNull(result)) {
                    return;
                }
                // Cache fallback with defaultValue, used when no entry matched or the matched
                // entry gave null.
                result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
                sendRequestCost(paramKey, result);
                if (Objects.isNull(callBack)) {
                    return;
                }
            } else {
                // 直接根据本地缓存中获取值
                result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
                sendRequestCost(paramKey, result);
                if (Objects.isNull(callBack)) {
                    return;
                }
            }
            callBack.onResult((V) result);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, e.toString());
            // On any exception the caller still gets defaultValue, though no cost event is sent
            // for it.
            if (Objects.isNotNull(callBack)) {
                callBack.onResult(defaultValue);
            }
        }
    }

    /**
     * 处理远程配置请求返回错误
     *
     * @param error    错误信息
     * @param paramKey 获取某个参数的service的key
     * @param callBack 回调的
     * @param request  协议
     */
    private void handlerErrorResponse(VolleyError error, String paramKey, OnRemoteConfigReceivedData callBack, Request<?> request) {
        try {

            // Stamps the response time and, when the request has a stack, its host; that host goes
            // into the failure log.
            String userDomain = configTimeCostInfo(request);
            //上报fetch失败打点
            RCUtil.sendRequestFailLog(configErrorMessage(error), userDomain, paramKey);
            //将本服的数据刷新到上层，以方便开发者能及时的刷新出远程配置参数
            setCallBack(callBack, paramKey);

            SolarEngineLogger.error(TAG, "data object is null");
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "RemoteConfig Exception = " + e);

        }
    }

    /**
     * 处理远程配置请求返回错误
     *
     * @param error        错误信息
     * @param paramKey     获取某个参数的service的key
     * @param callBack     回调的
     * @param defaultValue 获取某个参数的service的value的默认值
     * @param request      协议
     */
    private <V> void handlerErrorResponse(VolleyError error, String paramKey, OnRemoteConfigReceivedGenericsData<V> callBack,
                                          V defaultValue, Request<?> request) {
        try {
            // The return value is ignored; timeCostInfo.userDomain holds the same host, since
            // configTimeCostInfo has just set it whenever the request has a stack.
            configTimeCostInfo(request);

            //上报fetch失败打点
            RCUtil.sendRequestFailLog(configErrorMessage(error), timeCostInfo.userDomain, paramKey);
            //将本服的数据刷新到上层，以方便开发者能及时的刷新出远程配置参数
            setCallBack(callBack, paramKey, defaultValue);

        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "RemoteConfig Exception", e);

        }
    }

    /**
     * 处理远程配置请求返回成功
     *
     * @param response 服务返回
     * @param callBack 回调的
     * @param paramKey 获取某个参数的service的key
     * @param request  协议
     */
    private void handlerResponse(JSONObject response, OnRemoteConfigReceivedData callBack, String paramKey, Request<?> request) {
        try {
            /* fetch成功，设置请求time cost信息 */
            configTimeCostInfo(request);
            SolarEngineLogger.debug(TAG, "RemoteConfig response = " + response);
            // A response with no "data" object skips all storage and answers from the cache.
            JSONObject dataObject = response.optJSONObject("data");
            //data数据不存在
            if (Objects.isNull(dataObject)) {
                setCallBack(callBack, paramKey);
                SolarEngineLogger.error(TAG, "data object is null");
                return;

            }
            // optString returns an empty string when the key is absent, so a missing id takes the
            // empty branch below.
            String combinationID = dataObject.optString("_combination_id");
            if (Objects.isEmpty(combinationID)) {
                setCallBack(callBack, paramKey);
                SolarEngineLogger.error(TAG, "combinationid is empty");
                return;
            }
            /* 对远程配置的返回做合并和storage处理 */
            List<RemoteConfigInfo> remoteConfigInfoArrayList = RCUtil.getReceiverInfos(dataObject);
            JSONArray paramsArray = dataObject.optJSONArray("params");
            if (Objects.isNotNull(paramsArray) && paramsArray.length() > 0) {
                // The raw data is stored only when "params" is non-empty, so an empty response
                // keeps the previously stored result; the combination id below is written either
                // way.
                SharedPreferenceManager.getInstance().putString("reciever_result", dataObject.toString());
            }
            SharedPreferenceManager.getInstance().putString("combination_id", combinationID);

            // Merging into the local cache only happens when the response parsed into at least one
            // entry.
            if (!remoteConfigInfoArrayList.isEmpty()) {
                //合并本次请求结果
                mergeNormally(remoteConfigInfoArrayList);
            }
            //读取已保存的请求结果
            String receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            if (Objects.isNotEmpty(receiverResult)) {
                try {
                    JSONObject receiverObject = new JSONObject(receiverResult);
                    List<RemoteConfigInfo> receiverInfoArrayList = RCUtil.getReceiverInfos(receiverObject);
                    if (!receiverInfoArrayList.isEmpty()) {
                        setIdList(receiverInfoArrayList);
                    }
                } catch (JSONException e) {
                    // An unparsable stored result removes the combination id just written but
                    // keeps the stored text, and processing goes on to the callback.
                    SharedPreferenceManager.getInstance().remove("combination_id");
                    SolarEngineLogger.error(TAG, "RemoteConfig receiverResult exception: ", e);

                }
            }
            //获取返回结果，只回调数据
            getRemoteConfigValueFromKeyAsync(paramKey, callBack, remoteConfigInfoArrayList);

        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "RemoteConfig Exception: ", e);
        }

    }

    /**
     * 处理远程配置请求返回成功
     *
     * @param response     服务返回
     * @param callBack     回调的
     * @param paramKey     获取某个参数的service的key
     * @param defaultValue 获取某个参数的service的value的默认值
     * @param request      协议
     */
    private <V> void handlerResponse(JSONObject response, OnRemoteConfigReceivedGenericsData<V> callBack, String paramKey, V defaultValue, Request<?> request) {
        try {
            /* fetch成功，设置请求time cost信息 */
            configTimeCostInfo(request);
            SolarEngineLogger.debug(TAG, "RemoteConfig response = " + response.toString());
            // Unlike the untyped variant, any missing data or empty id falls through to the single
            // cache fallback after the outer if.
            JSONObject dataObject = response.optJSONObject("data");

            if (Objects.isNotNull(dataObject)) {
                String combinationID = dataObject.optString("_combination_id");
                if (!Objects.isEmpty(combinationID)) {
                    /* 对远程配置的返回做合并和storage处理 */
                    List<RemoteConfigInfo> remoteConfigInfoArrayList = RCUtil.getReceiverInfos(dataObject);
                    JSONArray paramsArray = dataObject.optJSONArray("params");

                    if (Objects.isNotNull(paramsArray) && paramsArray.length() > 0) {
                        SharedPreferenceManager.getInstance().putString("reciever_result", dataObject.toString());
                    }
                    SharedPreferenceManager.getInstance().putString("combination_id", combinationID);

                    if (!remoteConfigInfoArrayList.isEmpty()) {
                        //合并本次请求结果
                        mergeNormally(remoteConfigInfoArrayList);
                    }
                    //读取已保存的请求结果
                    String receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");

                    if (Objects.isNotEmpty(receiverResult)) {
                        // A JSONException here is not caught locally; it reaches the outer catch,
                        // which logs it, and the callback is never called.
                        JSONObject receiverObject = new JSONObject(receiverResult);
                        List<RemoteConfigInfo> receiverInfoArrayList = RCUtil.getReceiverInfos(receiverObject);
                        if (!receiverInfoArrayList.isEmpty()) {
                            setIdList(receiverInfoArrayList);
                        }
                    }
                    // With an empty key or no callback, storage and merging still happen but
                    // nobody is answered and no cost event is sent.
                    if (Objects.isNotEmpty(paramKey) && Objects.isNotNull(callBack)) {
                        //判断是全量获取远程配置,还是根据key来获取远程配置
                        if (paramKey.equals(RemoteConfigManager.PARAM_KEY_FETCH_ALL)) {
                            //全量的获取远程配置值
                            V result = RCFast.getInstance().getRemoteConfigValueFast(defaultValue);
                            // Reports the full-configuration fetch under the PARAM_KEY_FETCH_ALL
                            // key.
                            sendRequestCost(RemoteConfigManager.PARAM_KEY_FETCH_ALL, result);
                            //回调值
                            callBack.onResult(result);
                        } else {
                            //指定返回具体的key值
                            getRemoteConfigValueFromKeyAsync(paramKey, defaultValue, callBack, remoteConfigInfoArrayList);
                        }
                    }
                    // Returning here keeps a handled response from also reaching the cache
                    // fallback below.
                    return;
                }
            }
            // Reached when data is missing or its combination id is empty.
            setCallBack(callBack, paramKey, defaultValue);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "RemoteConfig onResponse Exception: ", e);
        }
    }

    /**
     * 合并
     *
     * @param remoteConfigInfoArrayList 远程配置新增的上下文的环境的List
     */
    private void mergeNormally(List<RemoteConfigInfo> remoteConfigInfoArrayList) {
        // Hands the parsed entries to LocalCacheHelper for merging with the local cache.
        LocalCacheHelper.getInstance().mergeWithLocalCacheNormally(remoteConfigInfoArrayList);
    }

    /**
     * 设置time cost信息
     *
     * @param request 协议
     * @return 请求的域名
     */
    private String configTimeCostInfo(Request<?> request) {
        //设置接收，即将处理返回的时间点（单位ms）
        responseTime = SystemClock.elapsedRealtime();
        // Returned unchanged when there is no request or stack, and timeCostInfo then keeps its
        // own host and type.
        String userDomain = "";
        if (request != null && request.getStack() != null) {
            userDomain = request.getStack().getHost();
            timeCostInfo.userDomain = userDomain;
            // Stack type 2 is reported as "https" and any other value as "tcp".
            timeCostInfo.requestType = (request.getStack().getType() == 2 ? "https" : "tcp");
        }
        return userDomain;
    }

    /**
     * 组装错误信息
     *
     * @param error 错误信息
     * @return 错误描述
     */
    private String configErrorMessage(VolleyError error) {
        // The field keeps the bare message for the cost event, while the returned string also gets
        // status and body. For message "timeout", status 500 and body "x" it returns
        // "timeout,statusCode:500,data:x"; a null message becomes the text "null" in that string.
        this.errorMessage = error.getMessage();
        String errorMessage = error.getMessage();

        // The response body is logged as a list of byte numbers, not as text.
        SolarEngineLogger.error(TAG, "RemoteConfig error: type = " + error.getClass().getSimpleName()
                + " ,message = " + this.errorMessage + " ,responseCode = "
                + (error.networkResponse == null ? "null" : error.networkResponse.statusCode) +
                " ,response = " + (error.networkResponse == null ? "null" : Arrays.toString(error.networkResponse.data)));
        NetworkResponse networkResponse = error.networkResponse;
        if (Objects.isNotNull(networkResponse)) {
            // A null body becomes an empty string; the bytes are decoded with the platform default
            // charset.
            String data = new String(networkResponse.data == null ? "".getBytes() : networkResponse.data);
            errorMessage += ",statusCode:" + networkResponse.statusCode + ",data:" + data;
        }
        return errorMessage;
    }

    /**
     * 设置组合id
     *
     * @param receiverInfoArrayList 远程配置新增的上下文的环境的List
     */
    private void setIdList(List<RemoteConfigInfo> receiverInfoArrayList) {
        // Sorts entity ids by source: 1 into group ids, 2 into experiment group ids, any other
        // source ignored; the contains checks already drop repeats before removeDuplicate runs.
        ArrayList<String> groupIdList = new ArrayList<>();
        ArrayList<String> experimentsGroupIdList = new ArrayList<>();
        for (RemoteConfigInfo receiverInfo : receiverInfoArrayList) {
            if (Objects.isNull(receiverInfo)) {
                continue;
            }
            switch (receiverInfo.source) {
                case 1:
                    if (!groupIdList.contains(receiverInfo.entity_id)) {
                        groupIdList.add(receiverInfo.entity_id);
                    }
                    break;
                case 2:
                    if (!experimentsGroupIdList.contains(receiverInfo.entity_id)) {
                        experimentsGroupIdList.add(receiverInfo.entity_id);
                    }
                    break;
                default:
                    break;
            }
        }
        // Each list is written through Util.list2String with ',' or as an empty string, so ids
        // from an earlier response never linger. Entities (1,"a"), (2,"x"), (1,"a"), (1,"b") give
        // the group list ["a","b"] and the experiment list ["x"].
        if (!groupIdList.isEmpty()) {
            List<String> deduplicationList = RCUtil.removeDuplicate(groupIdList);
            if (Objects.isNotNull(deduplicationList) && !deduplicationList.isEmpty()) {
                String groupIdString = Util.list2String(deduplicationList, ',');
                SharedPreferenceManager.getInstance().putString("group_id_list", groupIdString);
            } else {
                SharedPreferenceManager.getInstance().putString("group_id_list", "");
            }
        } else {
            SharedPreferenceManager.getInstance().putString("group_id_list", "");
        }

        if (!experimentsGroupIdList.isEmpty()) {
            List<String> deduplicationExperimentsList = RCUtil.removeDuplicate(experimentsGroupIdList);
            if (Objects.isNotNull(deduplicationExperimentsList) && !deduplicationExperimentsList.isEmpty()) {
                String testIdString = Util.list2String(deduplicationExperimentsList, ',');
                SharedPreferenceManager.getInstance().putString("experiments_group_id_list", testIdString);
            } else {
                SharedPreferenceManager.getInstance().putString("experiments_group_id_list", "");
            }
        } else {
            SharedPreferenceManager.getInstance().putString("experiments_group_id_list", "");
        }
    }

    /**
     * 设置回调通知
     *
     * @param callBack 回调
     * @param paramKey 获取某个参数的service的key
     */
    private void setCallBack(OnRemoteConfigReceivedData callBack,
                             String paramKey) {
        // Nothing happens, not even a cost event, for a null callback or an empty key.
        if (Objects.isNull(callBack) || Objects.isEmpty(paramKey)) {
            return;
        }
        // 直接根据本地缓存中获取值
        Object result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
        sendRequestCost(paramKey, result);
        callBack.onResult(result);
    }

    /**
     * 设置回调通知
     *
     * @param callBack     回调
     * @param paramKey     获取某个参数的service的key
     * @param defaultValue 获取某个参数的service的value的默认值
     */
    private <V> void setCallBack(OnRemoteConfigReceivedGenericsData<V> callBack,
                                 String paramKey, V defaultValue) {
        if (Objects.isNull(callBack) || Objects.isEmpty(paramKey)) {
            return;
        }
        Object result = null;
        // A full-configuration fallback uses the no-argument read, so defaultValue is not applied;
        // if it throws, result stays null and the callback gets null.
        if (paramKey.equals(RemoteConfigManager.PARAM_KEY_FETCH_ALL)) {
            try {
                result = RCFast.getInstance().getRemoteConfigValueFast();
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "setCallBack exception:", e);
            }
        } else {
            // 直接根据本地缓存中获取值
            result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
        }
        // The cost event and callback still run after a caught exception, reporting null.
        sendRequestCost(paramKey, result);
        callBack.onResult((V) result);
    }

    /**
     * 发送时间消耗自定义事件
     *
     * @param paramKey 获取某个参数的service的key
     * @param result   获取的值
     */
    private void sendRequestCost(String paramKey, Object result) {
        //设置处理完成的时间点（单位ms）
        lastTime = SystemClock.elapsedRealtime();
        // Fills the shared timeCostInfo before it is sent, so the event carries this answer's key
        // and result.
        setTimeCostInfo(paramKey, result);
        RCUtil.sendRequestCostCustomEvent(timeCostInfo);
    }

    /**
     * 设置请求time cost信息
     *
     * @param paramKey 获取某个参数的service的key
     * @param result   获取的值
     */
    private void setTimeCostInfo(String paramKey, Object result) {
        if (Objects.isNotNull(timeCostInfo)) {
            // The code is always set to -1 here. With fetchTime 1000, requestTime 1005,
            // responseTime 1300 and lastTime 1320, the durations come out as build 5, API 295,
            // processing 20 and total 320. responseTime is not reset by a new fetch, so it is 0
            // only before the first response; in that case processing is measured from fetchTime.
            timeCostInfo.code = -1;
            timeCostInfo.errorMessage = errorMessage;
            timeCostInfo.userAppkey = RCGlobal.getInstance().getAppKey();
            timeCostInfo.retryCount = count == 0 ? 0 : count - 1;
            timeCostInfo.buildRequestBodyDuration = requestTime == 0 ? 0 : (requestTime - fetchTime);
            timeCostInfo.apiRequestDuration = responseTime == 0 ? 0 : (responseTime - requestTime);
            timeCostInfo.dataProcessDuration = responseTime == 0 ? (lastTime - fetchTime) : (lastTime - responseTime);
            timeCostInfo.apiTotalDuration = (lastTime - fetchTime);
            timeCostInfo.paramKey = paramKey;
            timeCostInfo.result = result;
        }
    }

    /**
     * 获取远程配置参数
     *
     * @param paramKey 获取某个参数的service的key
     */
    public void requestRemoteConfig(String paramKey, OnRemoteConfigReceivedData callBack) {
        // The executor field is final and always set, so the fetch is always queued; this returns
        // at once and the result arrives later through callBack.
        if (Objects.isNotNull(executorService)) {
            executorService.execute(() -> startFetchRemoteConfig(paramKey, callBack));
        }
    }

    /**
     * 获取远程配置参数
     *
     * @param paramKey     获取某个参数的service的key
     * @param defaultValue 获取某个参数的service的value的默认值
     */
    public <V> void requestRemoteConfig(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> callBack) {
        // Generic variant: queues the fetch together with the default value, which the handlers
        // fall back to.
        if (Objects.isNotNull(executorService)) {
            executorService.execute(() -> startFetchRemoteConfigWithReturnGenerics(paramKey, defaultValue, callBack));
        }
    }

}
