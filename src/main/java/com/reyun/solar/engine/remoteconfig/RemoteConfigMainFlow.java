/*
 * Starts the remote-config flow as a singleton: init first clears stale cached config when needed,
 * then sends a remote-config request with an empty key and no callback. Clearing only happens for
 * the WITH_USER merge type after RCUtil reports an updated version; it empties the server-value
 * table, sets a preference flag, and then refills the table from the last stored response string.
 */
package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.remoteconfig.api.GetRemoteConfigService;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.remoteconfig.util.RCUtil;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ************************************************
 * SDK的远程配置
 * ************************************************
 */
public final class RemoteConfigMainFlow {
    public static final class ClassHolder{
        public static final RemoteConfigMainFlow INSTANCE = new RemoteConfigMainFlow();
    }

    private RemoteConfigMainFlow(){
    }

    public static RemoteConfigMainFlow getInstance(){
        return RemoteConfigMainFlow.ClassHolder.INSTANCE;
    }

    public static final long HALF_HOUR_MILLISECOND = 30 * 60 * 1000L;
    public static final long TWENTY_FOUR_HOUR_MILLISECOND = 24 * 60 * 60 * 1000L;

    public void init() {
        // Runs before the request, so any new server values land in an already cleared table.
        clearRcCache();
        new GetRemoteConfigService().requestRemoteConfig("", null);
    }


    private void clearRcCache() {
        // Both conditions must hold; under any other merge type, or without a version update, the
        // cached values are kept.
        if (RCGlobal.getInstance().getRemoteConfig().getMergeType() == RemoteConfig.MergeType.WITH_USER && RCUtil.isUpdateVersion()) {
            SeDbManager.getInstance().rcRemoveAll();
            SharedPreferenceManager.getInstance().putBoolean("is_clear_rc_cache", true);
            String oldReceiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            // An empty saved response leaves the table empty until the new request fills it.
            if (Objects.isNotEmpty(oldReceiverResult)) {
                injectionOldReceiverResult(oldReceiverResult);
            }
        }
    }

    private void injectionOldReceiverResult(String oldReceiverResult) {
        // A malformed saved response is logged and nothing is reinserted, so the table stays
        // empty; null entries from the parsed list are skipped.
        try {
            JSONObject responseBody = new JSONObject(oldReceiverResult);
            List<RemoteConfigInfo> infos = RCUtil.getReceiverInfos(responseBody);
            if (!infos.isEmpty()) {
                for (RemoteConfigInfo info : infos) {
                    if (Objects.isNotNull(info)) {
                        SeDbManager.getInstance().rcServerInsert(info);
                    }
                }
            }
        } catch (JSONException e) {
            SolarEngineLogger.error("RemoteConfig", "injectionOldReceiverResult Exception：", e);
        }
    }
}
