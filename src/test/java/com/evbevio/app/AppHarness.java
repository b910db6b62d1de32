/*
 * Test helpers that drive the app under Robolectric the way a user and the page's JavaScript
 * would. newProcess clears the static and singleton start-up state by reflection, so a test begins
 * with nothing started. launch and agreeAndOpenMain go from the launcher through the consent gate
 * to the main screen. call posts bridge messages and polls the WebView for the answer, and logs
 * reads captured log lines. apkWithSigningBlock builds a ZIP that carries an APK Signing Block.
 * MainActivityTest calls newProcess before it opens the main screen.
 */
package com.evbevio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.evbevio.app.plugins.SdkInitializer;
import com.evbevio.app.solarengine.SolarEngineer;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the app as its user does: from the launcher activity, through the bridge as the page's JS.
 */
public final class AppHarness {

    /**
     * Counts up across calls so that every message gets its own callbackId, which call uses to
     * pick out its answer among the evaluated scripts.
     */
    private static int callbackId = 0;

    private AppHarness() {
    }

    /**
     * Each test starts as a new process would: no SDK started yet.
     */
    public static void newProcess() throws Exception {
        // Both flags are static, hence the null target; each name must match a declared field
        // exactly or getDeclaredField throws NoSuchFieldException.
        for (String name : new String[]{"initialized", "alipayInitialized"}) {
            setField(SdkInitializer.class, null, name, false);
        }
        // With initialized back at false, the next ensureInitialized starts the SDK again.
        setField(SolarEngineer.class, SolarEngineer.getInstance(), "initialized", false);
        // Cleared so that an attribution cached by an earlier test cannot satisfy a later one.
        setField(SolarEngineer.class, SolarEngineer.getInstance(), "cachedAttribution", null);
        // Dropping earlier log lines means logs(tag) returns only what was logged after this
        // reset.
        ShadowLog.clear();
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static ActivityController<? extends Activity> launch() throws Exception {
        // The launcher activity is taken from the manifest rather than named here, so the walk
        // follows whatever the manifest declares.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through creation to a resumed, visible state, as a real launch
        // does.
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /**
     * Agrees on the consent gate and starts the main screen from the gate's hand-off.
     */
    public static MainActivity agreeAndOpenMain() throws Exception {
        Activity gate = launch().get();
        // Clicking the confirm button gives the user's agreement; the activity the gate then
        // starts is recorded by Robolectric instead of being launched.
        gate.findViewById(R.id.btn_consent_confirm).performClick();
        Intent handOff = shadowOf(gate).getNextStartedActivity();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        // Set before the main screen is built, so a current WebView package is known while that
        // screen starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Built from the gate's hand-off intent, so the main screen gets the same extras the gate
        // sent.
        return Robolectric.buildActivity(MainActivity.class, handOff).setup().get();
    }

    /**
     * Posts a call into the bridge's message handler as the page's JS does and waits for the
     * answer that the bridge evaluates in the WebView.
     */
    public static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbackId);
        // The bridge registers its message handler as the JavaScript interface androidBridge;
        // calling postMessage on it directly is what the page's JS does through that interface.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is inserted as raw JSON, so callers pass an object literal such as {} rather
        // than a quoted string.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Polling for up to 20 seconds gives plug-ins that answer from other threads time to
        // finish before the call is failed.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs work posted to it, including the bridge's evaluation of
            // the answer script.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recently evaluated script is visible, so the id check makes sure it is
            // the answer to this message and not an earlier one.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer script wraps the JSON result in a call, so the text between the first
                // '(' and the last ')' is that JSON.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        fail("no answer to " + pluginId + "." + method);
        return null;
    }

    /**
     * The messages logged under a tag, oldest first.
     */
    public static String logs(String tag) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    /**
     * A ZIP file whose APK Signing Block, just before the central directory, holds the given
     * id-value pairs (APK Signature Scheme v2 layout).
     */
    public static File apkWithSigningBlock(Map<Integer, String> idValues) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write("manifest".getBytes(StandardCharsets.UTF_8));
        }
        // Little-endian order matches the ZIP and APK Signing Block fields. With no ZIP comment,
        // the End of Central Directory record is the last 22 bytes, and its central directory
        // offset sits at eocd + 16.
        ByteBuffer file = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = file.capacity() - 22;
        int centralDirectory = file.getInt(eocd + 16);
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> pair : idValues.entrySet()) {
            byte[] value = pair.getValue().getBytes(StandardCharsets.UTF_8);
            pairs.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(value.length + 4).putInt(pair.getKey()).array());
            pairs.write(value);
        }
        // The size field counts everything after the leading size: the pairs, the trailing size (8
        // bytes) and the 16-byte magic, hence pairs + 24. With one 20-byte pair the size is 44 and
        // the block is 52 bytes.
        long size = pairs.size() + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).put(pairs.toByteArray()).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The central directory shifts later in the file by the block's length, so the end
        // record's offset rises by the same amount. Offset plus directory size then still lands on
        // the end record, which is the check findCentralDirectoryOffset makes.
        file.putInt(eocd + 16, centralDirectory + block.capacity());
        byte[] bytes = file.array();
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // The block is spliced in after the entries' data and just before the central directory,
        // which is where findApkSigningBlock looks for it.
        apk.write(bytes, 0, centralDirectory);
        apk.write(block.array());
        apk.write(bytes, centralDirectory, bytes.length - centralDirectory);
        File path = File.createTempFile("app", ".apk");
        // Deleted when the JVM exits, so repeated runs leave no stray files.
        path.deleteOnExit();
        Files.write(path.toPath(), apk.toByteArray());
        return path;
    }
}
