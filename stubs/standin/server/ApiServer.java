/*
 * Stand-in for the SDK's API server (UgiServer's serverUrlBase), which can't be had here: a small
 * HTTP server on 127.0.0.1 with an ephemeral port that answers what the SDK asks of it, working
 * each answer out from the request and the files in its data folder:
 *   GET  /firmware/regions?hardwareRevision=R[&serialNumber=S][&all=true][&testing=true]
 *   GET  /firmware/regions2?...&password=P          (401 for a wrong password)
 *   GET  /firmware/info?channel=C&device=D&revision=R[&serialNumber=S]
 *   GET  /firmware/update/NAME[?serialNumber=S]     (an update file made from firmware/NAME)
 *   GET  /devices/info?manufacturer=M&model=X[&product=P&device=D]
 *   POST /devices/reports                           (kept in memory, see getReports)
 *   GET  /ANY/OTHER/PATH                            (the file files/ANY/OTHER/PATH)
 * Data folder: regions.json, firmware.json, firmware/, devices.json, files/ (see README.md).
 * Start it in-process with start(dataFolder), or on its own with main(dataFolder).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    /** The data folder used when none is given: system property stub.server, else the sample. */
    public static File defaultDataFolder() {
        return new File(System.getProperty("stub.server", "stubs/server-data"));
    }

    // The key and IV that Ugi.parseUpdateFile decrypts with (Ugi.KEY and Ugi.IV: all zero).
    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = new byte[16];

    private final File dataFolder;
    private final List<JsonObject> reports = new ArrayList<>();
    private HttpServer httpServer;
    private ExecutorService executor;

    public ApiServer(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** Starts a server on 127.0.0.1 with an ephemeral port, serving from the given folder. */
    public static ApiServer start(File dataFolder) throws IOException {
        ApiServer server = new ApiServer(dataFolder);
        server.start();
        return server;
    }

    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ApiServer");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** The URL base to give UgiServer.setServerUrlBase. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The reports posted to /devices/reports, in the order they came. */
    public List<JsonObject> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    // --------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            boolean get = exchange.getRequestMethod().equals("GET");
            if (path.equals("/devices/reports") && exchange.getRequestMethod().equals("POST")) {
                postReport(exchange);
            } else if (!get) {
                sendError(exchange, 405, "method not allowed");
            } else if (path.equals("/firmware/regions") || path.equals("/firmware/regions2")) {
                getRegions(exchange, query, path.equals("/firmware/regions2"));
            } else if (path.equals("/firmware/info")) {
                getFirmwareInfo(exchange, query);
            } else if (path.startsWith("/firmware/update/")) {
                getUpdate(exchange, path.substring("/firmware/update/".length()));
            } else if (path.equals("/devices/info")) {
                getDeviceInfo(exchange, query);
            } else {
                getFile(exchange, path);
            }
        } catch (RuntimeException | GeneralSecurityException ex) {
            sendError(exchange, 500, String.valueOf(ex));
        } finally {
            exchange.close();
        }
    }

    // regions.json: {"password": P, "regions": [RegionEntry's fields, plus "hardwareRevisions":
    // [revisions it is for] (absent: every revision) and "testing": true for a testing region]}.
    private void getRegions(HttpExchange exchange, Map<String, String> query, boolean withPassword) throws IOException {
        Integer revision = parseInteger(query.get("hardwareRevision"));
        if (revision == null) {
            sendError(exchange, 400, "hardwareRevision missing");
            return;
        }
        JsonObject file = readJson("regions.json").getAsJsonObject();
        if (withPassword && !file.get("password").getAsString().equals(query.get("password"))) {
            sendError(exchange, 401, "wrong password");
            return;
        }
        boolean all = "true".equals(query.get("all"));
        boolean testing = "true".equals(query.get("testing"));
        JsonArray regions = new JsonArray();
        for (JsonElement element : file.getAsJsonArray("regions")) {
            JsonObject region = element.getAsJsonObject().deepCopy();
            JsonElement revisions = region.remove("hardwareRevisions");
            JsonElement testingRegion = region.remove("testing");
            if (!all && revisions != null && !revisions.getAsJsonArray().contains(new JsonPrimitive(revision))) {
                continue;
            }
            if (!testing && testingRegion != null && testingRegion.getAsBoolean()) {
                continue;
            }
            regions.add(region);
        }
        JsonObject answer = new JsonObject();
        answer.add("regions", regions);
        sendJson(exchange, answer);
    }

    // firmware.json: {CHANNEL: [FirmwareEntry's fields, plus "device": D and "revisions": [R...]
    // (absent: every revision)], ...}; an unknown channel is 404.
    private void getFirmwareInfo(HttpExchange exchange, Map<String, String> query) throws IOException {
        String channel = query.get("channel");
        String device = query.get("device");
        Integer revision = parseInteger(query.get("revision"));
        JsonObject file = readJson("firmware.json").getAsJsonObject();
        if (channel == null || device == null || revision == null) {
            sendError(exchange, 400, "channel, device or revision missing");
            return;
        }
        if (!file.has(channel)) {
            sendError(exchange, 404, "unknown channel");
            return;
        }
        JsonArray updates = new JsonArray();
        for (JsonElement element : file.getAsJsonArray(channel)) {
            JsonObject update = element.getAsJsonObject().deepCopy();
            JsonElement updateDevice = update.remove("device");
            JsonElement revisions = update.remove("revisions");
            if (updateDevice != null && updateDevice.getAsString().equals(device)
                    && (revisions == null || revisions.getAsJsonArray().contains(new JsonPrimitive(revision)))) {
                updates.add(update);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("channel", channel);
        answer.add("updates", updates);
        sendJson(exchange, answer);
    }

    // The update file NAME is made from the plain firmware text firmware/NAME, in the format that
    // Ugi.parseUpdateFile reads: a preamble line "...e2.f1.LENGTH.MD5", then the text encrypted
    // with AES/CBC/PKCS5 as hex lines.
    private void getUpdate(HttpExchange exchange, String name) throws IOException, GeneralSecurityException {
        File plainFile = new File(new File(dataFolder, "firmware"), name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !plainFile.isFile()) {
            sendError(exchange, 404, "unknown update");
            return;
        }
        byte[] plain = Files.readAllBytes(plainFile.toPath());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        String hex = HexFormat.of().formatHex(cipher.doFinal(plain));
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(plain));
        StringBuilder update = new StringBuilder("UGrokIt.e2.f1." + plain.length + "." + md5 + "\n");
        for (int i = 0; i < hex.length(); i += 64) {
            update.append(hex, i, Math.min(i + 64, hex.length())).append('\n');
        }
        send(exchange, 200, update.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // devices.json: [{"manufacturer": M, "model": X, ["product": P, "device": D,] ...}]; the
    // matching entry is answered as it is. Product and device, when both sides have them, must
    // match too.
    private void getDeviceInfo(HttpExchange exchange, Map<String, String> query) throws IOException {
        for (JsonElement element : readJson("devices.json").getAsJsonArray()) {
            JsonObject device = element.getAsJsonObject();
            if (matches(device, "manufacturer", query, false) && matches(device, "model", query, false)
                    && matches(device, "product", query, true) && matches(device, "device", query, true)) {
                sendJson(exchange, device);
                return;
            }
        }
        sendError(exchange, 404, "unknown device");
    }

    private static boolean matches(JsonObject device, String key, Map<String, String> query, boolean optional) {
        String asked = query.get(key);
        if (asked == null || !device.has(key)) {
            return optional;
        }
        return device.get(key).getAsString().equalsIgnoreCase(asked);
    }

    private void postReport(HttpExchange exchange) throws IOException {
        JsonElement report;
        try {
            report = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        } catch (RuntimeException ex) {
            report = null;
        }
        if (report == null || !report.isJsonObject()) {
            sendError(exchange, 400, "a JSON object is wanted");
            return;
        }
        synchronized (reports) {
            reports.add(report.getAsJsonObject());
        }
        sendJson(exchange, new JsonObject());
    }

    private void getFile(HttpExchange exchange, String path) throws IOException {
        File filesFolder = new File(dataFolder, "files").getCanonicalFile();
        File file = new File(filesFolder, path).getCanonicalFile();
        if (!file.toPath().startsWith(filesFolder.toPath()) || !file.isFile()) {
            sendError(exchange, 404, "no such file");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    // --------------------------------------------------------------------------

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dataFolder, name).toPath()));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Integer parseInteger(String s) {
        try {
            return s == null ? null : Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    // Errors carry a body, as a real server's do (Util reads the error stream of a non-200 answer).
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, new Gson().toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    // Sends the status and the body with its Content-Length (no body: -1, as HttpExchange wants).
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Runs the server on its own: java standin.server.ApiServer [DATA_FOLDER]. */
    public static void main(String[] args) throws Exception {
        File dataFolder = args.length > 0 ? new File(args[0]) : defaultDataFolder();
        ApiServer server = start(dataFolder);
        System.out.println("Serving " + dataFolder + " at " + server.getUrl());
        Thread.currentThread().join();
    }

}
