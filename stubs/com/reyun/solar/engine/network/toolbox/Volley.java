/*
 * Stand-in for the analytics SDK's network layer: makes the request queue for the remote-config
 * server. Its address is the setting solarengine.remoteconfig.url (a Java system property).
 */
package com.reyun.solar.engine.network.toolbox;

import com.reyun.solar.engine.network.RequestQueue;

public final class Volley {

    public static final String REMOTE_CONFIG_URL = "solarengine.remoteconfig.url";

    private Volley() {
    }

    public static RequestQueue newCommonRequestQueue() {
        return new RequestQueue(new HurlStack(System.getProperty(REMOTE_CONFIG_URL)));
    }
}
