/*
 * Stand-in for the remote-config server, which can't be had here. It answers the POST of a
 * remote-config request with {"data": {"_combination_id": ..., "params": [...]}}, taken from a JSON
 * file of configured values keyed by app key:
 *   {"<app key>": {"combination_id": "...", "params": [{"subject_name", "subject_value", "name",
 *    "type", "value", "from", "group_id", "entity_id", "status"}, ...]}}
 * An unknown app key gets 404 and a body that is not JSON 400. It listens on 127.0.0.1 only.
 */
package remoteconfigserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteConfigServer implements AutoCloseable {

    private final Path configuredValues;
    private final HttpServer server;
    private final List<JSONObject> receivedBodies = new CopyOnWriteArrayList<>();

    public RemoteConfigServer(Path configuredValues) throws IOException {
        this.configuredValues = configuredValues;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address to give the setting solarengine.remoteconfig.url.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/remote-config";
    }

    /**
     * The request bodies received so far, in order.
     */
    public List<JSONObject> receivedBodies() {
        return receivedBodies;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, new JSONObject().put("error", "POST only"));
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                answer(exchange, 400, new JSONObject().put("error", "body is not JSON"));
                return;
            }
            receivedBodies.add(body);
            JSONObject app = new JSONObject(Files.readString(configuredValues)).optJSONObject(body.optString("_appkey"));
            if (app == null) {
                answer(exchange, 404, new JSONObject().put("error", "unknown app key"));
                return;
            }
            JSONObject data = new JSONObject()
                    .put("_combination_id", app.optString("combination_id"))
                    .put("params", app.optJSONArray("params"));
            answer(exchange, 200, new JSONObject().put("data", data));
        } catch (JSONException e) {
            answer(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
