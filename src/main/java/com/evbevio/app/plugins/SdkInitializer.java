/*
 * Holds static, process-wide setup state for the Alipay environment and SolarEngineer.
 * initializeIfNeeded is the only method that sets these flags, under the class lock. The getters
 * read the fields without locking. SolarEngine status is read straight from SolarEngineer each
 * time rather than copied here.
 */
package com.evbevio.app.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.evbevio.app.solarengine.SolarEngineer;

/**
 * 统一管理自定义 SDK 的初始化，包括 Alipay 和 SolarEngine。
 */
public final class SdkInitializer {

    private static final String TAG = "SdkInitializer";
    private static boolean initialized = false;
    private static long initializedAt = 0L;
    private static boolean alipayInitialized = false;

    private SdkInitializer() {}

    public static synchronized void initializeIfNeeded(Context context) {
        if (initialized) {
            return;
        }
        // A null Context returns before any flag is set, so a later call that has a Context can
        // still run the setup.
        if (context == null) {
            Log.w(TAG, "无法获取 Context，跳过初始化");
            return;
        }
        // initialized is set before the SDK steps run, so a failed Alipay step is not retried by
        // later calls. It leaves alipayInitialized false, and the status payload shows that.
        initialized = true;
        initializedAt = System.currentTimeMillis();
        initializeAlipayIfNeeded(context);
        SolarEngineer.getInstance().ensureInitialized(context);
        Log.d(TAG, "自定义 SDK 初始化完成");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static long getInitializedAt() {
        return initializedAt;
    }

    public static boolean isAlipayInitialized() {
        return alipayInitialized;
    }

    public static boolean isSolarEngineInitialized() {
        return SolarEngineer.getInstance().isInitialized();
    }

    public static long getSolarEngineInitializedAt() {
        return SolarEngineer.getInstance().getInitializedAt();
    }

    private static void initializeAlipayIfNeeded(Context context) {
        if (alipayInitialized) {
            return;
        }
        try {
            // Debug 与 Release 构建均使用支付宝生产环境
            if (isDebuggable(context)) {
                EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                Log.i(TAG, "[Alipay] SDK 初始化：生产环境（Debug 构建）");
            } else {
                EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                Log.i(TAG, "[Alipay] SDK 初始化：生产环境");
            }
            // This flag is set only after setEnv returns normally; any exception is logged and
            // leaves it false.
            alipayInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "[Alipay] SDK 初始化失败: " + e.getMessage());
        }
    }

    private static boolean isDebuggable(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // This tests the FLAG_DEBUGGABLE bit of the application flags; here it only decides which
        // log line is written.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
