/*
 * Callback that receives one remote config value as an untyped Object.
 */
package com.reyun.solar.engine.remoteconfig;

/**
 * 远程配置的回调：值为 Object
 */
public interface OnRemoteConfigReceivedData {
    void onResult(Object result);
}
