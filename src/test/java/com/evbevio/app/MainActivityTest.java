/*
 * Robolectric tests of the main screen. Each test opens it past the consent gate with a fresh
 * start-up state and a fake APK whose signing block carries a click id. The tests then call the
 * CustomBridge, ServerSwitch and Alipay plug-ins through the bridge as the page's JavaScript does.
 * Answers are checked as the JSON the bridge hands back, with its success, data or error fields,
 * and SDK effects are checked through the lines SolarEngineManager logs under its tag. Rejected
 * calls are also checked to leave no track line and, for switchUrl, to leave the loaded page
 * unchanged.
 */
package com.evbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.reyun.solar.engine.SolarEngineManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.security.Permission;
import java.util.Collections;

/**
 * The main screen's bridge and its plug-ins, called the way the page's JS calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.newProcess();
        // sourceDir points at the fake APK before the main screen opens, so code that reads the
        // app's own APK finds "click-42" under CLICK_ID_BLOCK_ID;
        // getAttributionAnswersWhatTheSdkComputed expects that value back.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = AppHarness.apkWithSigningBlock(
                Collections.singletonMap(SolarEngineManager.CLICK_ID_BLOCK_ID, "click-42")).getPath();
        // Because this step clicks the consent button, every test runs with consent already given.
        main = AppHarness.agreeAndOpenMain();
    }

    private JSONObject call(String pluginId, String method, String options) throws Exception {
        return AppHarness.call(main, pluginId, method, options);
    }

    @Test
    public void mainScreenStartsTheBridgeWithThePlugins() {
        assertNotNull(main.getBridge().getWebView());
        // Plug-ins are looked up by the ids the page uses in its calls.
        for (String plugin : new String[]{"CustomBridge", "ServerSwitch", "Alipay"}) {
            assertNotNull(plugin, main.getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void initializeStartsTheSdksOnDemandAndGetStatusReportsThem() throws Exception {
        // As when Android restores the main screen in a new process, past the consent gate.
        AppHarness.newProcess();
        // Clearing the state after setUp leaves the bridge running but the SDKs unstarted, so
        // getStatus first reports false and leaves out the SolarEngine start time.
        JSONObject before = call("CustomBridge", "getStatus", "{}").getJSONObject("data");
        assertFalse(before.getBoolean("initialized"));
        assertFalse(before.getBoolean("solarEngineInitialized"));
        assertFalse(before.has("solarEngineInitializedAt"));

        // Both methods must report the same started state: initialize starts the SDKs, and the
        // getStatus that follows must see the same flags and times.
        for (String method : new String[]{"initialize", "getStatus"}) {
            JSONObject status = call("CustomBridge", method, "{}").getJSONObject("data");
            assertTrue(status.getBoolean("initialized"));
            assertTrue(status.getLong("initializedAt") > 0);
            assertTrue(status.getBoolean("alipayInitialized"));
            assertTrue(status.getBoolean("solarEngineInitialized"));
            assertTrue(status.getLong("solarEngineInitializedAt") > 0);
            // Consent stays confirmed because newProcess resets only the in-memory start flags,
            // not the stored consent.
            assertTrue(status.getBoolean("consentConfirmed"));
            assertTrue(status.getLong("consentConfirmedAt") > 0);
        }
    }

    @Test
    public void getConsentStatusAnswersTheStoredConsent() throws Exception {
        JSONObject consent = call("CustomBridge", "getConsentStatus", "{}").getJSONObject("data");

        assertTrue(consent.getBoolean("confirmed"));
        assertTrue(consent.getLong("confirmedAt") > 0);
    }

    @Test
    public void trackCallsRecordTheirEventsThroughTheSdk() throws Exception {
        // Each row holds the bridge method, its params and the event name the SDK should log; for
        // trackVideoGenerate the logged event is convert_action and its params gain action video.
        String[][] calls = {
                {"trackRegister", "{\"registerType\":\"phone\"}", "register"},
                {"trackLogin", "{\"loginType\":\"wechat\"}", "login"},
                {"trackOrderCreate", "{\"orderId\":\"o1\",\"payAmount\":9.9,\"currencyType\":\"CNY\"}", "order"},
                {"trackPaymentComplete", "{\"orderId\":\"o1\",\"payAmount\":9.9,\"currencyType\":\"CNY\",\"payType\":\"alipay\"}", "purchase"},
                {"trackVideoGenerate", "{\"videoId\":\"v1\"}", "convert_action"},
        };
        for (String[] track : calls) {
            // Params go under a params key, which is where the plug-in reads them.
            JSONObject answer = call("CustomBridge", track[0], "{\"params\":" + track[1] + "}");
            assertTrue(track[0] + ": " + answer, answer.getBoolean("success"));
        }

        // Each log line is track, the event name, then the params JSON, so each check also shows
        // that the params arrived with their keys and values unchanged.
        String log = AppHarness.logs(SolarEngineManager.TAG);
        assertTrue(log, log.contains("track register {\"registerType\":\"phone\"}"));
        assertTrue(log, log.contains("track login {\"loginType\":\"wechat\"}"));
        assertTrue(log, log.contains("track order {\"orderId\":\"o1\",\"payAmount\":9.9,\"currencyType\":\"CNY\"}"));
        assertTrue(log, log.contains("track purchase {\"orderId\":\"o1\",\"payAmount\":9.9,\"currencyType\":\"CNY\",\"payType\":\"alipay\"}"));
        assertTrue(log, log.contains("track convert_action {\"videoId\":\"v1\",\"action\":\"video\"}"));
    }

    @Test
    public void trackCallsRejectMissingOrInvalidParams() throws Exception {
        // With no params key, every track method must fail with INVALID_ARGUMENT before anything
        // is logged.
        for (String method : new String[]{"trackRegister", "trackLogin", "trackOrderCreate", "trackPaymentComplete", "trackVideoGenerate"}) {
            JSONObject answer = call("CustomBridge", method, "{}");
            assertFalse(answer.getBoolean("success"));
            assertEquals("INVALID_ARGUMENT", answer.getJSONObject("error").getString("code"));
        }

        // A loginType of one space trims to empty, so SolarEngineer's string check rejects it, and
        // its message reaches the page unchanged.
        JSONObject noLoginType = call("CustomBridge", "trackLogin", "{\"params\":{\"loginType\":\" \"}}").getJSONObject("error");
        assertEquals("INVALID_ARGUMENT", noLoginType.getString("code"));
        assertEquals("loginType 必须是非空字符串", noLoginType.getString("message"));
        // A payAmount sent as the string "9.9" is not a Number and is refused, even though it
        // looks numeric.
        JSONObject textAmount = call("CustomBridge", "trackOrderCreate",
                "{\"params\":{\"orderId\":\"o1\",\"payAmount\":\"9.9\",\"currencyType\":\"CNY\"}}").getJSONObject("error");
        assertEquals("payAmount 必须是数字", textAmount.getString("message"));
        // No track line may appear in the log, which shows that every rejection happened before
        // the SDK call.
        String log = AppHarness.logs(SolarEngineManager.TAG);
        assertFalse(log, log.contains("track "));
    }

    @Test
    public void getAttributionAnswersWhatTheSdkComputed() throws Exception {
        JSONObject data = call("CustomBridge", "getAttribution", "{}").getJSONObject("data");

        JSONObject attribution = data.getJSONObject("attribution");
        // "click-42" is the value setUp wrote into the fake APK's signing block, so this check
        // shows the click id travelled from the APK file through the SDK into the answer.
        assertEquals("click-42", attribution.getString("click_id"));
        assertEquals("click", attribution.getString("attribution_type"));
        assertTrue(data.getBoolean("initialized"));
        assertTrue(data.getLong("initializedAt") > 0);
    }

    @Test
    public void switchUrlLoadsHttpUrlsAndRejectsOthers() throws Exception {
        // A valid https URL is loaded into the WebView at once.
        assertTrue(call("ServerSwitch", "switchUrl", "{\"url\":\"https://test.app.example/app\"}").getBoolean("success"));
        assertEquals("https://test.app.example/app", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());

        // An empty url gets the empty-URL message rather than the scheme message.
        assertEquals("URL 不能为空", call("ServerSwitch", "switchUrl", "{\"url\":\"\"}").getJSONObject("error").getString("message"));
        // A URL with the ftp scheme and a URL with no scheme at all are both refused with the
        // scheme message.
        for (String url : new String[]{"ftp://x", "example.com/path"}) {
            JSONObject answer = call("ServerSwitch", "switchUrl", "{\"url\":\"" + url + "\"}");
            assertEquals(url, "URL 仅支持 http 或 https", answer.getJSONObject("error").getString("message"));
        }
        // The last loaded URL is still the valid one, so the refused calls loaded nothing.
        assertEquals("https://test.app.example/app", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings("removal")
    public void payAnswersTheAlipaySdksResult() throws Exception {
        // The SDK tries to reach Alipay's hosts: every connection that is not to loopback is
        // refused for the duration of this test, so nothing leaves the machine.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkConnect(String host, int port) {
                try {
                    // A host that resolves to a loopback address is let through; any other host,
                    // or one that cannot be resolved, raises SecurityException.
                    if (!InetAddress.getByName(host).isLoopbackAddress()) {
                        throw new SecurityException("no outside connections in tests: " + host);
                    }
                } catch (java.net.UnknownHostException e) {
                    throw new SecurityException("no outside connections in tests: " + host);
                }
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        JSONObject result;
        try {
            result = call("Alipay", "pay", "{\"orderInfo\":\"app_id=1&biz_content=%7B%7D&sign=x\"}").getJSONObject("data");
        } finally {
            System.setSecurityManager(null);
        }

        // With no outside connection possible, the status must still be present but must not be
        // 9000, and result and memo must still come back as strings.
        assertFalse(result.getString("resultStatus").isEmpty());
        assertFalse("unpaid", "9000".equals(result.getString("resultStatus")));
        assertTrue(result.get("result") instanceof String);
        assertTrue(result.get("memo") instanceof String);
    }

    @Test
    public void payRejectsAMissingOrBlankOrder() throws Exception {
        // A missing orderInfo and one made of spaces only get the same message.
        for (String options : new String[]{"{}", "{\"orderInfo\":\"  \"}"}) {
            assertEquals("缺少订单信息", call("Alipay", "pay", options).getJSONObject("error").getString("message"));
        }
    }
}
