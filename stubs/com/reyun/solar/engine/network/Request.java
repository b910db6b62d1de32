/*
 * Stand-in for the analytics SDK's network layer: a request that a RequestQueue sends through its
 * HurlStack, with its retry flags, headers and query parameters.
 */
package com.reyun.solar.engine.network;

import com.reyun.solar.engine.network.toolbox.HurlStack;

import java.util.HashMap;
import java.util.Map;

public abstract class Request<T> {
    private boolean shouldRetryServerErrors;
    private boolean shouldRetryConnectionErrors;
    private boolean shouldRetryUnKnownHostErrors;
    private Map<String, String> header = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private volatile HurlStack stack;

    public abstract byte[] getBody();

    public abstract T parseNetworkResponse(NetworkResponse response) throws Exception;

    public abstract void deliverResponse(T response);

    public abstract void deliverError(VolleyError error);

    public void setShouldRetryServerErrors(boolean shouldRetry) {
        shouldRetryServerErrors = shouldRetry;
    }

    public void setShouldRetryConnectionErrors(boolean shouldRetry) {
        shouldRetryConnectionErrors = shouldRetry;
    }

    public void setShouldRetryUnKnownHostErrors(boolean shouldRetry) {
        shouldRetryUnKnownHostErrors = shouldRetry;
    }

    public boolean shouldRetryServerErrors() {
        return shouldRetryServerErrors;
    }

    public boolean shouldRetryConnectionErrors() {
        return shouldRetryConnectionErrors;
    }

    public boolean shouldRetryUnKnownHostErrors() {
        return shouldRetryUnKnownHostErrors;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public HurlStack getStack() {
        return stack;
    }

    public void setStack(HurlStack stack) {
        this.stack = stack;
    }
}
