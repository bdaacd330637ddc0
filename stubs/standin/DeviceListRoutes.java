// Stand-in for the vendor cloud's device list (/api/device-manage/ztelife2.0/query-list): a POST gives the list
// (a JSON object such as {"list":[{"sessionId":"cam1","online":1}]}), a GET answers it for any client id it names.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DeviceListRoutes {
    private static volatile String devices = "{\"list\":[]}";

    private DeviceListRoutes() {
    }

    public static void register(HttpServer server) {
        server.createContext("/api/device-manage/ztelife2.0/query-list", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                devices = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer(ex, 200, "{}");
            } else {
                String query = ex.getRequestURI().getQuery();
                boolean client = query != null && query.matches("(.*&)?clientid=[^&]+(&.*)?");
                answer(ex, client ? 200 : 400, client ? devices : "{\"error\":\"clientid missing\"}");
            }
        });
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        CameraRoutes.answer(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
