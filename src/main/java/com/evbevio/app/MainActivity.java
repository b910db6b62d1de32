package com.evbevio.app;

import android.os.Bundle;

import com.evbevio.app.pay.AlipayPlugin;
import com.evbevio.app.plugins.CustomBridgePlugin;
import com.evbevio.app.plugins.ServerSwitchPlugin;
import com.getcapacitor.BridgeActivity;

/**
 * 主页面：承载 Web 页面的 Capacitor Bridge，注册自定义插件
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plug-ins must be registered before the bridge starts in super.onCreate.
        registerPlugin(CustomBridgePlugin.class);
        registerPlugin(ServerSwitchPlugin.class);
        registerPlugin(AlipayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
