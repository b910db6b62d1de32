/*
 * Stand-in for the analytics SDK's remote-config setting: how fetched values are merged.
 */
package com.reyun.solar.engine.config;

public final class RemoteConfig {

    public enum MergeType {
        /** Stored server values are kept across app updates. */
        CACHE,
        /** After an app update the stored values are cleared and the last server answer is put back. */
        WITH_USER
    }

    public MergeType mergeType = MergeType.CACHE;

    public MergeType getMergeType() {
        return mergeType;
    }
}
