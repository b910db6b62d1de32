/*
 * Stand-in for the analytics SDK's network layer: an HTTP answer, its status and body.
 */
package com.reyun.solar.engine.network;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
