// Stands in for the firmware and mesh-config HTTP server behind Api2Service: serves a folder on 127.0.0.1.
package standin.firmware;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Folder layout: {@code <channel>/<model>/<deviceTypeId>_<version>.bin} for the channels mesh, amazon, homekit and google
 * (the highest version of a model is offered), and an optional {@code meshconfig.json}.
 * GET /firmware/<channel>.json gives {"<model>": {"deviceTypeId", "version", "fwFile": absolute URL}};
 * GET /firmware/files/<channel>/<model>/<file> gives the file; GET /meshconfig gives meshconfig.json.
 */
public final class FirmwareServer {
    private static final Pattern FIRMWARE = Pattern.compile("(.+)_(\\d+(?:\\.\\d+)*)\\.bin");
    private static final String[] CHANNELS = {"mesh", "amazon", "homekit", "google"};
    private static HttpServer server;
    private static ExecutorService pool;
    private static File root;

    private FirmwareServer() {}

    /** Starts serving {@code folder} on 127.0.0.1 ({@code port} 0 picks a free one); returns the base URL. */
    public static synchronized String start(File folder, int port) throws IOException {
        stop();
        root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FirmwareServer::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** "http://127.0.0.1:<port>/", or null when stopped. */
    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "Method not allowed".getBytes()); return; }
            if (path.equals("/meshconfig")) { sendFile(ex, new File(root, "meshconfig.json"), "application/json"); return; }
            if (path.startsWith("/firmware/files/")) { sendFile(ex, new File(root, path.substring(16)), "application/octet-stream"); return; }
            for (String channel : CHANNELS) {
                if (path.equals("/firmware/" + channel + ".json")) {
                    send(ex, 200, "application/json", index(channel, "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes());
        } finally {
            ex.close();
        }
    }

    private static JsonObject index(String channel, String base) {
        JsonObject index = new JsonObject();
        File[] models = new File(root, channel).listFiles(File::isDirectory);
        if (models == null) return index;
        Arrays.sort(models);
        for (File model : models) {
            String best = null, type = null, version = null;
            String[] files = model.list();
            for (String f : files == null ? new String[0] : files) {
                Matcher m = FIRMWARE.matcher(f);
                if (m.matches() && (version == null || compare(m.group(2), version) > 0)) { best = f; type = m.group(1); version = m.group(2); }
            }
            if (best == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("deviceTypeId", type);
            entry.addProperty("version", version);
            entry.addProperty("fwFile", base + "firmware/files/" + enc(channel) + "/" + enc(model.getName()) + "/" + enc(best));
            index.add(model.getName(), entry);
        }
        return index;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        File file = f.getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) { send(ex, 404, "text/plain", "Not found".getBytes()); return; }
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
