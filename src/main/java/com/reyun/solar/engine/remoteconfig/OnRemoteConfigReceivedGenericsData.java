/*
 * Callback that receives one remote config value, typed by the caller as V.
 */
package com.reyun.solar.engine.remoteconfig;

/**
 * 远程配置的回调：值为调用方给定的类型
 */
public interface OnRemoteConfigReceivedGenericsData<V> {
    void onResult(V result);
}
