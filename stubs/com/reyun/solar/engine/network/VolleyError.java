/*
 * Stand-in for the analytics SDK's network layer: a failed request, with the server's answer when
 * there was one.
 */
package com.reyun.solar.engine.network;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(String message, NetworkResponse networkResponse) {
        super(message);
        this.networkResponse = networkResponse;
    }

    public VolleyError(Throwable cause) {
        super(cause.toString(), cause);
        this.networkResponse = null;
    }
}
