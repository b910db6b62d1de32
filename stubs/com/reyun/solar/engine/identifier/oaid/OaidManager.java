/*
 * Stand-in for the analytics SDK's OAID reader.
 */
package com.reyun.solar.engine.identifier.oaid;

public final class OaidManager {

    private static final OaidManager INSTANCE = new OaidManager();

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    /**
     * The OAID comes from the phone maker's identifier service, which this device does not have.
     */
    public String getOaid() {
        return null;
    }
}
