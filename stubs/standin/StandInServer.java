// Stand-in for the SDK's server, for the example and the tests: answers the SDK's calls from stubs/standin/server-data.json and from what it has received, and keeps every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves on 127.0.0.1. Every /sdk/ path needs the api-key header to equal the key given to start,
 * or it is refused with 401. The data file is read from the working directory (the project root
 * under Maven); its "{server}" tokens become url().
 *
 * /sdk/campaign/trigger answers the first campaign in data-file order, studies before flows, that
 * was posted in studyIds or flowIds and that this device-id has not completed.
 */
public class StandInServer {
    public static final String EXAMPLE_KEY = "example-key";
    public static final String DATA_FILE = "stubs/standin/server-data.json";
    public static final String IMAGE_FILE = "src/main/res/drawable/plotline_ic_check.png";

    /** One request as received. headers has lower-case names; body is null unless it was JSON. */
    public static class Request {
        public final String method;
        public final String path;
        public final String deviceId;
        public final Map<String, String> headers;
        public final JSONObject body;
        public final int status;

        Request(String method, String path, Map<String, String> headers, JSONObject body, int status) {
            this.method = method;
            this.path = path;
            this.deviceId = headers.get("device-id");
            this.headers = headers;
            this.body = body;
            this.status = status;
        }
    }

    private final String apiKey;
    private final HttpServer http;
    private final JSONObject data;
    private final List<Request> requests = new ArrayList<>();
    // Upload key -> bytes PUT there (null until the PUT arrives).
    private final Map<String, byte[]> uploads = new HashMap<>();

    public static StandInServer start(String apiKey, int port) throws IOException {
        return new StandInServer(apiKey, port);
    }

    private StandInServer(String apiKey, int port) throws IOException {
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        try {
            data = new JSONObject(text.replace("{server}", url()));
        } catch (JSONException e) {
            throw new IOException(DATA_FILE + ": " + e.getMessage());
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        byte[] out = "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8);
        String type = "application/json";
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] in = readAll(exchange.getRequestBody());
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            String text = new String(in, StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : null;
            JSONObject answer = null;

            synchronized (this) {
                String deviceId = headers.get("device-id");
                if (path.startsWith("/sdk/") && !apiKey.equals(headers.get("api-key"))) {
                    status = 401;
                    answer = new JSONObject().put("error", "invalid api-key");
                } else if (path.startsWith("/sdk/")) {
                    answer = answer(path, deviceId, body);
                    status = answer != null ? 200 : 404;
                } else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                    String key = path.substring(9);
                    if (method.equals("PUT")) {
                        uploads.put(key, in);
                        status = 200;
                        answer = success();
                    } else if (uploads.get(key) != null) {
                        status = 200;
                        out = uploads.get(key);
                        type = "image/png";
                    } else {
                        status = 404;
                    }
                } else if (path.equals("/images/placeholder.png")) {
                    status = 200;
                    out = Files.readAllBytes(Paths.get(IMAGE_FILE));
                    type = "image/png";
                } else {
                    status = 404;
                }
                if (status == 404 && answer == null) {
                    answer = new JSONObject().put("error", "not found");
                }
                if (answer != null) {
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
                requests.add(new Request(method, path, headers, body, status));
            }
            System.out.println("server: " + method + " " + path
                    + (headers.containsKey("device-id") ? " device=" + headers.get("device-id") : "")
                    + " -> " + status
                    + (body != null ? " " + body : in.length > 0 ? " (" + in.length + " bytes)" : ""));
        } catch (Exception e) {
            System.out.println("server: " + method + " " + path + " failed: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The answer to an /sdk/ call, or null for an unknown path. Called holding the lock. */
    private JSONObject answer(String path, String deviceId, JSONObject body) throws JSONException {
        switch (path) {
            case "/sdk/init":
                return new JSONObject().put("data", initConfig());
            case "/sdk/campaign/trigger":
                return new JSONObject().put("data", trigger(deviceId, body == null ? new JSONObject() : body));
            case "/sdk/page/get-upload-url":
                String key = "upload-" + (uploads.size() + 1);
                uploads.put(key, null);
                return new JSONObject().put("data",
                        new JSONObject().put("url", url() + "uploads/" + key).put("key", key));
            case "/sdk/event/register":
            case "/sdk/attribute/register":
            case "/sdk/event/track":
            case "/sdk/user/identify":
            case "/sdk/save-response":
            case "/sdk/flow/save-action":
            case "/sdk/page/register":
                // What these carry is kept in the request list.
                return success();
            default:
                return null;
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    /**
     * The data file's config, with the names registered so far added to its events and attributes,
     * and its studies and flows without what is served only on trigger.
     */
    private JSONObject initConfig() throws JSONException {
        JSONObject config = copy(data.getJSONObject("config"));
        JSONArray events = config.getJSONArray("events");
        JSONArray attributes = config.getJSONArray("attributes");
        for (Request r : requests) {
            if (r.status != 200 || r.body == null) {
                continue;
            }
            if (r.path.equals("/sdk/event/register")) {
                addName(events, r.body.optString("eventName", ""));
            } else if (r.path.equals("/sdk/attribute/register")) {
                JSONArray names = r.body.optJSONArray("attributes");
                for (int i = 0; names != null && i < names.length(); i++) {
                    addName(attributes, names.optString(i, ""));
                }
            }
        }
        return config.put("studies", without(data.getJSONArray("studies"), "studyData"))
                .put("flows", without(data.getJSONArray("flows"), "flowSteps"));
    }

    /** A copy of each campaign, without the key that is served only on trigger. */
    private static JSONArray without(JSONArray campaigns, String key) throws JSONException {
        JSONArray copies = new JSONArray();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = copy(campaigns.getJSONObject(i));
            campaign.remove(key);
            copies.put(campaign);
        }
        return copies;
    }

    private JSONObject trigger(String deviceId, JSONObject body) throws JSONException {
        JSONArray studies = data.getJSONArray("studies");
        for (int i = 0; i < studies.length(); i++) {
            String id = studies.getJSONObject(i).getString("studyId");
            if (contains(body.optJSONArray("studyIds"), id)
                    && !completed("/sdk/save-response", "studyId", id, deviceId)) {
                JSONObject studyData = copy(studies.getJSONObject(i).getJSONObject("studyData"));
                return new JSONObject().put("campaignType", "STUDY")
                        .put("studyData", studyData.put("studyId", id));
            }
        }
        JSONArray flows = data.getJSONArray("flows");
        for (int i = 0; i < flows.length(); i++) {
            String id = flows.getJSONObject(i).getString("flowId");
            if (contains(body.optJSONArray("flowIds"), id)
                    && !completed("/sdk/flow/save-action", "flowId", id, deviceId)) {
                JSONObject flowData = new JSONObject().put("flowId", id)
                        .put("flowSteps", flows.getJSONObject(i).getJSONArray("flowSteps"));
                return new JSONObject().put("campaignType", "FLOW").put("flowData", flowData);
            }
        }
        return new JSONObject().put("campaignType", "NONE");
    }

    /** Whether this device sent path with idKey equal to id and isCompleted true. */
    private boolean completed(String path, String idKey, String id, String deviceId) {
        for (Request r : requests) {
            if (r.status == 200 && r.path.equals(path) && r.body != null
                    && String.valueOf(r.deviceId).equals(String.valueOf(deviceId))
                    && id.equals(r.body.optString(idKey)) && r.body.optBoolean("isCompleted")) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void addName(JSONArray names, String name) {
        if (!name.isEmpty() && !contains(names, name)) {
            names.put(name);
        }
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
