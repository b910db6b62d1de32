/*
 * Stand-in for the analytics SDK's network-state reader.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkManager {

    private NetworkManager() {
    }

    /**
     * The active network's type name (WIFI, MOBILE, ...), or NONE when offline.
     */
    public static String getNetworkConnectionState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }
}
