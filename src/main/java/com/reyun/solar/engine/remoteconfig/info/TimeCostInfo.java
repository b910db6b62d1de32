/*
 * A plain mutable record filled in during one remote config read, holding a result code, error
 * text, a retry count and several durations.
 */
package com.reyun.solar.engine.remoteconfig.info;

/**
 * 一次远程配置读取的耗时信息（单位ms），随 20027 日志上报
 */
public class TimeCostInfo {
    public int code;
    public String errorMessage;
    public String userAppkey;
    public String userDomain;
    public String requestType;
    public int retryCount;
    public long buildRequestBodyDuration;
    public long apiRequestDuration;
    public long dataProcessDuration;
    public long apiTotalDuration;
    public String paramKey;
    public Object result;
}
