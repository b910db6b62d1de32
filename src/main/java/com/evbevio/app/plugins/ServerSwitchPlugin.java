/*
 * Lets JS point the Capacitor WebView at a new http or https address. switchUrl checks the string
 * on the calling thread, then loads it on the UI thread and resolves or rejects from there.
 */
package com.evbevio.app.plugins;

import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 服务器切换插件
 * 用于支持多服务器切换
 */
@CapacitorPlugin(name = "ServerSwitch")
public class ServerSwitchPlugin extends Plugin {

    @PluginMethod
    public void switchUrl(PluginCall call) {
        String url = call.getString("url");
        // Only null and empty strings are rejected here. A whitespace-only string passes this
        // check but fails isHttpUrl, since trimming leaves no scheme or host.
        if (url == null || url.isEmpty()) {
            call.reject("URL 不能为空");
            return;
        }
        if (!isHttpUrl(url)) {
            call.reject("URL 仅支持 http 或 https");
            return;
        }

        // 在主线程中更新 WebView 的 URL
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    webView.loadUrl(url);
                    call.resolve();
                } else {
                    call.reject("WebView 未初始化");
                }
            } catch (Exception e) {
                call.reject("切换 URL 失败: " + e.getMessage());
            }
        });
    }

    private static boolean isHttpUrl(String url) {
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null || uri.getHost().isEmpty()) {
            return false;
        }
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
