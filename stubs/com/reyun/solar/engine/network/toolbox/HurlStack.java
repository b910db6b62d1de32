/*
 * Stand-in for the analytics SDK's network layer: POSTs a request's body to one server with
 * HttpURLConnection and retries, at most MAX_RETRIES times, where the request's flags allow it.
 */
package com.reyun.solar.engine.network.toolbox;

import android.net.Uri;

import com.reyun.solar.engine.network.NetworkResponse;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

public class HurlStack {

    public static final int MAX_RETRIES = 2;
    private static final int TIMEOUT_MS = 10_000;

    private final String url;

    public HurlStack(String url) {
        this.url = url;
    }

    public String getHost() {
        return url == null ? "" : Uri.parse(url).getHost();
    }

    /**
     * 2 for https, 1 otherwise.
     */
    public int getType() {
        return url != null && url.startsWith("https:") ? 2 : 1;
    }

    public <T> void perform(Request<T> request) {
        if (url == null || url.isEmpty()) {
            request.deliverError(new VolleyError("no server set in " + Volley.REMOTE_CONFIG_URL, null));
            return;
        }
        for (int attempt = 0; ; attempt++) {
            boolean retry = attempt < MAX_RETRIES;
            NetworkResponse response;
            try {
                response = post(request);
            } catch (UnknownHostException e) {
                if (retry && request.shouldRetryUnKnownHostErrors()) {
                    continue;
                }
                request.deliverError(new VolleyError(e));
                return;
            } catch (IOException e) {
                if (retry && request.shouldRetryConnectionErrors()) {
                    continue;
                }
                request.deliverError(new VolleyError(e));
                return;
            }
            if (response.statusCode >= 500 && retry && request.shouldRetryServerErrors()) {
                continue;
            }
            if (response.statusCode < 200 || response.statusCode > 299) {
                request.deliverError(new VolleyError("HTTP " + response.statusCode, response));
                return;
            }
            T parsed;
            try {
                parsed = request.parseNetworkResponse(response);
            } catch (Exception e) {
                request.deliverError(new VolleyError("unreadable answer: " + e, response));
                return;
            }
            request.deliverResponse(parsed);
            return;
        }
    }

    private NetworkResponse post(Request<?> request) throws IOException {
        Uri.Builder target = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            target.appendQueryParameter(param.getKey(), param.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : request.getHeader().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBody());
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new NetworkResponse(status, in == null ? new byte[0] : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
