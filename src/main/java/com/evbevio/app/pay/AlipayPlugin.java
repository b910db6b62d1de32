/*
 * Exposes one Capacitor method that checks the order string, runs Alipay's PayTask on a separate
 * thread and returns the outcome fields to JS. Both checks reject on the calling thread before any
 * worker thread starts. The worker thread passes its result back through runOnUiThread.
 */
package com.evbevio.app.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 轻量封装的支付宝支付插件（App 内拉起支付宝）。
 * JS 端通过 `Capacitor.Plugins.Alipay.pay({ orderInfo })` 调用。
 */
@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        // A missing or whitespace-only orderInfo is rejected here, so PayTask never receives a
        // blank order string.
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            call.reject("缺少订单信息");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("当前 Activity 未就绪");
            return;
        }

        // payV2 returns the payment outcome as a map once the flow ends, so it runs on a named
        // worker thread rather than the thread that delivered the call.
        new Thread(() -> {
            PayTask task = new PayTask(activity);
            Map<String, String> result = task.payV2(orderInfo, true);
            JSObject ret = new JSObject();
            if (result != null) {
                // Each missing key becomes an empty string, so JS always gets resultStatus, result
                // and memo. A null map produces the same all-empty shape.
                ret.put("resultStatus", result.containsKey("resultStatus") ? result.get("resultStatus") : "");
                ret.put("result", result.containsKey("result") ? result.get("result") : "");
                ret.put("memo", result.containsKey("memo") ? result.get("memo") : "");
            } else {
                ret.put("resultStatus", "");
                ret.put("result", "");
                ret.put("memo", "");
            }
            activity.runOnUiThread(() -> call.resolve(ret));
        }, "alipay-pay").start();
    }
}
