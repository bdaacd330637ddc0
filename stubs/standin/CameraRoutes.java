// Stand-in for the vendor cloud's camera stream tokens and the cameras' TF-card file host: a token request is
// answered with a new token and session key for the device and mode asked, and this server as the stream server;
// /web/tf/<path> serves the files put under the camera folder (system property standin.camera.dir).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CameraRoutes {
    private CameraRoutes() {
    }

    /** The folder /web/tf/ serves. */
    public static File cameraDir() {
        return new File(System.getProperty("standin.camera.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "standin-camera"));
    }

    public static void register(HttpServer server) {
        server.createContext("/api/v3/get-stream-token", ex -> {
            Map<String, String> query = query(ex);
            String oid = query.get("oid");
            if (oid == null || oid.isEmpty()) {
                answer(ex, 400, "application/json", "{\"error\":\"oid missing\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String result = "{\"result\":{\"oid\":\"" + oid + "\""
                    + ",\"reqtype\":" + parseInt(query.get("reqtype"))
                    + ",\"encryptmode\":" + parseInt(query.get("encryptmode"))
                    + ",\"reqserver\":\"127.0.0.1:" + server.getAddress().getPort() + "\""
                    + ",\"token\":\"" + UUID.randomUUID() + "\""
                    + ",\"sessionkey\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}";
            answer(ex, 200, "application/json", result.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/web/tf/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/web/tf/".length());
            File file = new File(cameraDir(), name);
            if (name.contains("..") || !file.isFile()) {
                answer(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                answer(ex, 200, "video/mp4", Files.readAllBytes(file.toPath()));
            }
        });
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    static void answer(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
