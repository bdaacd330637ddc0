// Stand-in for the vendor cloud's area list and crash-report routes: answers the area list it was
// given (POST /area/list sets it, GET /area/list returns it) and keeps the crash reports it is sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CloudRoutes {
    private static volatile String areaList;
    /** The bodies of the crash reports received, oldest first. */
    public static final List<String> crashReports = new CopyOnWriteArrayList<>();

    private CloudRoutes() {
    }

    /** Sets the area list (a JSON array) that GET /area/list answers; null answers 404. */
    public static void setAreaList(String json) {
        areaList = json;
    }

    public static void register(HttpServer server) {
        server.createContext("/area/list", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                areaList = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer(ex, 200, "{}");
            } else {
                String list = areaList;
                answer(ex, list == null ? 404 : 200, list == null ? "{\"error\":\"no area list given\"}" : list);
            }
        });
        server.createContext("/crash/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            crashReports.add(ex.getRequestURI().getQuery() + "\n" + body);
            System.out.println("stand-in: crash report " + ex.getRequestURI().getQuery());
            answer(ex, 200, "{}");
        });
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
