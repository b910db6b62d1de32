/*
 * Runs RemoteConfigManager against a local RemoteConfigServer that serves a JSON file keyed by the
 * app key. The file holds a combination id and two params: text banner_text, and numeric
 * max_videos carrying experiment ids. setUp clears singleton fields, starts the analytics core,
 * writes that file and points Volley's remote-config URL property at the server. Async callbacks
 * land in a blocking queue that next() drains, and await() polls until the first fetch is stored.
 * The tests cover single initialization, async and fast fetch with fallbacks, failures, request
 * bodies, experiment shunt tracking and cache handling after an app update.
 */
package com.reyun.solar.engine.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.evbevio.app.AppHarness;
import com.evbevio.app.solarengine.SolarEngineer;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.network.toolbox.Volley;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.flow.UserDefaultHelper;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import remoteconfigserver.RemoteConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    /**
     * The two entries differ in from: banner_text (from 1, entity e1) ends up in group_id_list,
     * and max_videos (from 2, entity exp-7) ends up in experiments_group_id_list and in the shunt
     * record.
     */
    private static final String PARAMS = "[{\"subject_name\":\"user\",\"subject_value\":\"u1\",\"name\":\"banner_text\",\"type\":1,"
            + "\"value\":\"春节活动\",\"from\":1,\"group_id\":\"g1\",\"entity_id\":\"e1\",\"status\":1},"
            + "{\"subject_name\":\"user\",\"subject_value\":\"u1\",\"name\":\"max_videos\",\"type\":2,"
            + "\"value\":3,\"from\":2,\"group_id\":\"g2\",\"entity_id\":\"exp-7\",\"status\":1}]";

    /**
     * The manager is a singleton, which is why setUp resets its init flag before every test.
     */
    private final RemoteConfigManager manager = RemoteConfigManager.getInstance();
    /**
     * ArrayBlockingQueue rejects null and throws once four results wait unread. Every test reads
     * each callback before it triggers the next.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    private RemoteConfigServer server;

    @Before
    public void setUp() throws Exception {
        AppHarness.newProcess();
        // These fields are cleared so that rcInitialize isn't treated as a repeat call and no
        // database handle, default config or properties from an earlier test remain.
        manager.isInitSuccess = false;
        SeDbManager.getInstance().context = null;
        SeDbManager.getInstance().seDbHelper = null;
        UserDefaultHelper.getInstance().defaultConfig = null;
        RCGlobal.getInstance().setRemoteConfigEventProperties(null);
        RCGlobal.getInstance().setRemoteConfigUserProperties(null);
        Application app = RuntimeEnvironment.getApplication();
        // Starting the core sets the app key, and the values file below is keyed by getAppKey(),
        // so this call must come first.
        SolarEngineer.getInstance().ensureInitialized(app);
        // CACHE is the baseline; only the app-update test switches to WITH_USER.
        SolarEngine.getInstance().getRemoteConfig().mergeType = RemoteConfig.MergeType.CACHE;
        Path values = Files.createTempFile("remote-config", ".json");
        // The file's shape is an object keyed by app key, holding combination_id and params. A key
        // missing from it is what makes the unknown-key test get a 404.
        Files.writeString(values, new JSONObject().put(SolarEngine.getInstance().getAppKey(),
                new JSONObject().put("combination_id", "combo-1").put("params", new JSONArray(PARAMS))).toString());
        server = new RemoteConfigServer(values);
        // Requests go to this server, which is why receivedBodies() can count and inspect them.
        System.setProperty(Volley.REMOTE_CONFIG_URL, server.url());
    }

    @After
    public void tearDown() {
        // The failure tests close the server early, so close must tolerate a second call here.
        server.close();
    }

    private void initializeAndWaitForTheFirstFetch() {
        // rcInitialize fetches in the background. Waiting for max_videos in the database confirms
        // the first answer was stored.
        manager.rcInitialize();
        await(() -> SeDbManager.getInstance().findOne("max_videos") != null);
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s. A fetch that never finishes fails the assertion
        // instead of hanging the test.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Object next() throws InterruptedException {
        // A null poll result means no callback arrived within 20 s. JSONObject.NULL is mapped back
        // to null because the queue can't hold null.
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertTrue("no callback", result != null);
        return result == JSONObject.NULL ? null : result;
    }

    private void offer(Object result) {
        results.add(result == null ? JSONObject.NULL : result);
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty strings, so a match at the very end still counts. For
        // example, "a_x_" split on "_" gives three pieces, which is two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void rcInitializeFetchesAndStoresTheParamsOnce() {
        initializeAndWaitForTheFirstFetch();

        assertEquals("春节活动", SeDbManager.getInstance().findOne("banner_text").value);
        // Only the first rcInitialize sends a request. The second call below just logs the repeat.
        assertEquals(1, server.receivedBodies().size());
        manager.rcInitialize();
        assertTrue(AppHarness.logs(RemoteConfigManager.TAG).contains("repeat call rcInitialize"));
    }

    @Test
    public void asyncFetchAnswersFromTheServerAndStoresTheAnswer() throws Exception {
        initializeAndWaitForTheFirstFetch();
        // The defaults are set after the fetch. theme exists only there, so its presence in the
        // fetch-all result shows defaults are merged with server values.
        manager.setRemoteDefaultConfig(new JSONArray("[{\"name\":\"theme\",\"type\":1,\"value\":\"dark\"}]"));

        manager.asyncFetchRemoteConfig("banner_text", this::offer);
        assertEquals("春节活动", next());
        manager.asyncFetchRemoteConfig("no_such_key", "fallback", this::offer);
        assertEquals("fallback", next());
        manager.asyncFetchRemoteConfig(this::offer);
        JSONObject all = (JSONObject) next();
        assertEquals("春节活动", all.getString("banner_text"));
        // The numeric server value 3 reads back through getString as "3".
        assertEquals("3", all.getString("max_videos"));
        assertEquals("dark", all.getString("theme"));

        // Four bodies: one from rcInitialize and one per asyncFetchRemoteConfig call.
        assertEquals(4, server.receivedBodies().size());
        assertEquals("combo-1", SharedPreferenceManager.getInstance().getString("combination_id", ""));
        assertEquals("e1", SharedPreferenceManager.getInstance().getString("group_id_list", ""));
        assertEquals("exp-7", SharedPreferenceManager.getInstance().getString("experiments_group_id_list", ""));
        String records = AppHarness.logs(LogReporter.TAG);
        assertTrue(records, records.contains("\"param_key\":\"banner_text\",\"value\":\"春节活动\""));
        assertTrue(records, records.contains("\"param_key\":\"no_such_key\",\"value\":\"fallback\""));
        assertTrue(records, records.contains("\"param_key\":\"se_param_key_fetch_all\""));
        // The record notes the request type and the host, which is the local server at 127.0.0.1.
        assertTrue(records, records.contains("\"request_type\":\"tcp\",\"user_domain\":\"127.0.0.1\""));
    }

    @Test
    public void aFailedFetchAnswersTheLocalValueAndSendsTheFailureLog() throws Exception {
        initializeAndWaitForTheFirstFetch();
        // With the server closed, the next request fails. The callback still gets the value stored
        // by the first fetch, and a record with code 20003 is logged.
        server.close();

        manager.asyncFetchRemoteConfig("banner_text", this::offer);

        assertEquals("春节活动", next());
        String records = AppHarness.logs(LogReporter.TAG);
        assertTrue(records, records.contains("record 20003"));
        assertTrue(records, records.contains("\"param_key\":\"banner_text\""));
    }

    @Test
    public void anUnknownAppKeyFailsTheFetch() throws Exception {
        // Restarting the core with a key absent from the values file, and without rcInitialize,
        // leaves no stored values. The server answers 404 and the callback receives the given
        // fallback.
        SolarEngine.getInstance().start(RuntimeEnvironment.getApplication(), "unknown-key");

        manager.asyncFetchRemoteConfig("banner_text", "fallback", this::offer);

        assertEquals("fallback", next());
        assertTrue(AppHarness.logs(LogReporter.TAG).contains("statusCode:404"));
    }

    @Test
    public void fastFetchReadsStoredValuesThenDefaultsThenTheGivenDefault() throws Exception {
        initializeAndWaitForTheFirstFetch();

        // limit is type 2 but holds the text "5", so it doesn't match its type. The default for
        // banner_text loses to the stored server value.
        manager.setRemoteDefaultConfig(new JSONArray("[{\"name\":\"theme\",\"type\":1,\"value\":\"dark\"},"
                + "{\"name\":\"limit\",\"type\":2,\"value\":\"5\"},{\"name\":\"banner_text\",\"type\":1,\"value\":\"默认\"}]"));

        assertEquals("春节活动", manager.fastFetchRemoteConfig("banner_text"));
        assertEquals("dark", manager.fastFetchRemoteConfig("theme"));
        // A null result means the mismatched default is dropped, so the next call falls back to
        // the given default 7. Asking for banner_text as an int gives the given 0 because the
        // stored value is text.
        assertNull("a value that does not match its type is dropped", manager.fastFetchRemoteConfig("limit"));
        assertEquals(7, (int) manager.fastFetchRemoteConfig("limit", 7));
        assertEquals("a stored value of another type gives the default", 0, (int) manager.fastFetchRemoteConfig("banner_text", 0));
        JSONObject all = manager.fastFetchRemoteConfig();
        assertEquals("春节活动", all.getString("banner_text"));
        assertEquals("dark", all.getString("theme"));
        // Fetch-all also leaves out the mismatched default.
        assertFalse(all.has("limit"));
        assertTrue(AppHarness.logs(LogReporter.TAG).contains("\"param_key\":\"theme\",\"value\":\"dark\""));
    }

    @Test
    public void invalidInputIsNotKept() throws Exception {
        manager.setRemoteDefaultConfig(new JSONArray("[{\"name\":\"theme\",\"type\":1,\"value\":\"dark\"}]"));
        // An entry without a name, or a property whose value is a nested object, doesn't replace
        // the earlier valid input. theme stays dark and level stays 3.
        manager.setRemoteDefaultConfig(new JSONArray("[{\"type\":1,\"value\":\"light\"}]"));
        manager.setRemoteConfigEventProperties(new JSONObject("{\"level\":3}"));
        manager.setRemoteConfigEventProperties(new JSONObject("{\"level\":{\"nested\":1}}"));

        assertEquals("dark", manager.fastFetchRemoteConfig("theme"));
        assertEquals(3, RCGlobal.getInstance().getEventProperties().getInt("level"));
    }

    @Test
    public void eventAndUserPropertiesReachTheServer() throws Exception {
        // No rcInitialize here, so the async fetch is the server's first request and get(0) is its
        // body.
        manager.setRemoteConfigEventProperties(new JSONObject("{\"level\":3}"));
        manager.setRemoteConfigUserProperties(new JSONObject("{\"vip\":true}"));

        manager.asyncFetchRemoteConfig("banner_text", this::offer);
        next();

        JSONObject body = server.receivedBodies().get(0);
        assertEquals(3, body.getJSONObject("event_properties").getInt("level"));
        assertTrue(body.getJSONObject("user_properties").getBoolean("vip"));
        assertEquals(SolarEngine.getInstance().getAppKey(), body.getString("_appkey"));
    }

    @Test
    public void readingAnOnlineExperimentValueReportsTheShuntOnce() {
        initializeAndWaitForTheFirstFetch();
        // Clearing the log limits the shunt count to the three reads below.
        org.robolectric.shadows.ShadowLog.clear();

        assertEquals("3", manager.fastFetchRemoteConfig("max_videos"));
        assertEquals("3", manager.fastFetchRemoteConfig("max_videos"));
        manager.fastFetchRemoteConfig("banner_text");

        String log = AppHarness.logs(SolarEngineManager.TAG);
        // max_videos is read twice and banner_text, which carries from 1, once. That gives exactly
        // one shunt event.
        assertEquals(log, 1, count(log, "track _ab_test_shunt"));
        assertTrue(log, log.contains("\"group_id\":\"g2\",\"entity_id\":\"exp-7\",\"status\":1"));
    }

    @Test
    public void anAppUpdateInWithUserModeClearsTheCacheAndRestoresTheLastAnswer() throws Exception {
        // Set before initialization so the first answer is stored in WITH_USER mode.
        SolarEngine.getInstance().getRemoteConfig().mergeType = RemoteConfig.MergeType.WITH_USER;
        initializeAndWaitForTheFirstFetch();
        RemoteConfigInfo local = new RemoteConfigInfo();
        local.name = "stale";
        local.value = "old";
        // A row the server never sent, used to check that the cache is cleared.
        SeDbManager.getInstance().rcServerInsert(local);
        // With the server closed, the re-initialization can't fetch, so banner_text can only come
        // back from the saved last answer.
        server.close();

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Raising versionCode and reinstalling the package makes the next initialization see an
        // app update.
        info.versionCode = info.versionCode + 1;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Resetting the flag makes rcInitialize run its full path instead of logging a repeat
        // call.
        manager.isInitSuccess = false;
        manager.rcInitialize();

        // The stale row is gone and the server's value is put back.
        assertNull(SeDbManager.getInstance().findOne("stale"));
        assertEquals("春节活动", SeDbManager.getInstance().findOne("banner_text").value);
    }
}
