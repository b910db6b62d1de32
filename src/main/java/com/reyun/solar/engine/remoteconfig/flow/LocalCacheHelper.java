/*
 * Merges the remote config entries of a server answer into the local database, one entry at a time
 * through SeDbManager, from a lazily created singleton.
 */
package com.reyun.solar.engine.remoteconfig.flow;

import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;

import java.util.List;

/**
 * 把服务端下发的参数合并进本地数据库
 */
public final class LocalCacheHelper {

    private LocalCacheHelper() {
    }

    public static LocalCacheHelper getInstance() {
        return ClassHolder.INSTANCE;
    }

    public static final class ClassHolder {
        public static final LocalCacheHelper INSTANCE = new LocalCacheHelper();
    }

    /**
     * Each named entry replaces the stored one of the same name; names the answer lacks stay.
     */
    public void mergeWithLocalCacheNormally(List<RemoteConfigInfo> remoteConfigInfos) {
        for (RemoteConfigInfo remoteConfigInfo : remoteConfigInfos) {
            // Null entries and entries with no name are skipped, since the name is what matches an
            // entry to the stored one it replaces.
            if (Objects.isNotNull(remoteConfigInfo) && Objects.isNotEmpty(remoteConfigInfo.name)) {
                SeDbManager.getInstance().rcServerInsert(remoteConfigInfo);
            }
        }
    }
}
