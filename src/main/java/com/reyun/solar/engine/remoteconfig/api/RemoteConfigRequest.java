/*
 * A remote config HTTP request for the SDK's network layer. The JSON body is sent as UTF-8 bytes,
 * the answer's bytes are parsed into a JSONObject, and success or failure goes to the matching
 * listener together with this request.
 */
package com.reyun.solar.engine.remoteconfig.api;

import com.reyun.solar.engine.network.NetworkResponse;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 远程配置请求：POST 组装好的 JSON body，应答解析为 JSONObject
 */
public class RemoteConfigRequest extends Request<JSONObject> {

    public interface Listener {
        void onResponse(JSONObject response, Request<?> request);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error, Request<?> request);
    }

    private final JSONObject body;
    private final ErrorListener errorListener;
    private final Listener listener;

    /**
     * Both listeners must be non-null, because deliverResponse and deliverError call them without
     * a check.
     */
    public RemoteConfigRequest(JSONObject body, ErrorListener errorListener, Listener listener) {
        this.body = body;
        this.errorListener = errorListener;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public JSONObject parseNetworkResponse(NetworkResponse response) throws Exception {
        // An answer that is not a JSON object throws JSONException here, and the exception leaves
        // parseNetworkResponse.
        return new JSONObject(new String(response.data, StandardCharsets.UTF_8));
    }

    @Override
    public void deliverResponse(JSONObject response) {
        listener.onResponse(response, this);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error, this);
    }
}
