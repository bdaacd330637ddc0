// Stand-in for the feedback server and its upload store: keeps in memory the topics, replies,
// account links and deletions it is sent, and the uploaded files in a temporary folder.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class FeedbackRoutes {
    private static final Gson GSON = new Gson();
    private final Map<String, JsonObject> topics = new LinkedHashMap<>();
    private final Path store;
    private long nextId = 1;

    private FeedbackRoutes() throws IOException {
        store = Files.createTempDirectory("feedback-store");
        store.toFile().deleteOnExit();
    }

    /** Adds the feedback server's routes under /feedback/. */
    public static void register(HttpServer server) throws IOException {
        FeedbackRoutes routes = new FeedbackRoutes();
        server.createContext("/feedback/", exchange -> {
            try {
                routes.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"code\":400,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/feedback/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (op.equals("upload")) {
            if ("GET".equals(exchange.getRequestMethod())) {
                download(exchange, query.get("name"));
            } else {
                send(exchange, 200, upload(query.get("topicId"), query.get("fileName"), exchange.getRequestBody()));
            }
            return;
        }
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String reply;
        switch (op) {
            case "add": reply = add(request); break;
            case "query": reply = query(request); break;
            case "update": reply = update(request); break;
            case "delete": reply = delete(request); break;
            case "comment": reply = comment(request); break;
            default: send(exchange, 404, "{\"code\":404,\"msg\":\"no such route\"}"); return;
        }
        send(exchange, 200, reply);
    }

    private synchronized String add(JsonObject request) {
        String text = string(request, "text");
        if (text == null || text.trim().isEmpty()) {
            return error(1, "text is required");
        }
        long now = System.currentTimeMillis();
        JsonObject topic = new JsonObject();
        String id = String.valueOf(nextId++);
        topic.addProperty("id", id);
        topic.addProperty("text", text);
        topic.addProperty("category", string(request, "category"));
        topic.addProperty("module", string(request, "module"));
        topic.addProperty("phone", string(request, "phone"));
        topic.addProperty("account", string(request, "account"));
        topic.addProperty("bugTime", request.has("ts") ? request.get("ts").getAsLong() : now);
        topic.addProperty("time", now);
        topic.addProperty("freq", request.has("freq") ? request.get("freq").getAsInt() : 0);
        topic.addProperty("recordStatus", request.has("recordStatus") ? request.get("recordStatus").getAsInt() : 0);
        topic.addProperty("status", 1);
        topic.add("reply", new JsonArray());
        topic.add("files", new JsonArray());
        topics.put(id, topic);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("time", now);
        return ok(data);
    }

    private synchronized String query(JsonObject request) {
        String id = string(request, "id");
        String account = string(request, "account");
        if (id == null && account == null) {
            return error(1, "id or account is required");
        }
        JsonArray details = new JsonArray();
        for (JsonObject topic : topics.values()) {
            if (id != null ? id.equals(string(topic, "id")) : account.equals(string(topic, "account"))) {
                details.add(topic.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", details.size());
        data.add("details", details);
        return ok(data);
    }

    private synchronized String update(JsonObject request) {
        String account = string(request, "account");
        if (account == null || !request.has("id")) {
            return error(1, "id and account are required");
        }
        for (JsonElement id : request.getAsJsonArray("id")) {
            JsonObject topic = topics.get(id.getAsString());
            if (topic != null) {
                topic.addProperty("account", account);
            }
        }
        return ok(null);
    }

    private synchronized String delete(JsonObject request) {
        if (!request.has("ids")) {
            return error(1, "ids are required");
        }
        for (JsonElement id : request.getAsJsonArray("ids")) {
            topics.remove(id.getAsString());
        }
        return ok(null);
    }

    private synchronized String comment(JsonObject request) {
        JsonObject topic = topics.get(string(request, "id"));
        if (topic == null) {
            return error(2, "no such topic");
        }
        String text = string(request, "text");
        if (text == null || text.isEmpty()) {
            return error(1, "text is required");
        }
        long ts = request.has("ts") ? request.get("ts").getAsLong() : System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        reply.addProperty("text", text);
        reply.addProperty("ts", ts);
        reply.addProperty("timeText", new SimpleDateFormat("yyyy/M/d HH:mm", Locale.ROOT).format(new Date(ts)));
        reply.addProperty("type", 0);
        topic.getAsJsonArray("reply").add(reply);
        return ok(null);
    }

    private String upload(String topicId, String fileName, InputStream body) throws IOException {
        String name;
        synchronized (this) {
            JsonObject topic = topicId == null ? null : topics.get(topicId);
            if (topic == null || fileName == null) {
                return error(2, "no such topic");
            }
            name = topicId + "_" + topic.getAsJsonArray("files").size() + "_" + fileName.replaceAll("[^\\w.-]", "_");
            topic.getAsJsonArray("files").add(name);
        }
        try (InputStream in = body) {
            Files.copy(in, store.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        store.resolve(name).toFile().deleteOnExit();
        JsonObject data = new JsonObject();
        data.addProperty("ossFileName", name);
        return ok(data);
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        Path file = name == null ? null : store.resolve(name).normalize();
        if (file == null || !file.startsWith(store) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"code\":404,\"msg\":\"no such file\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        if (data != null) {
            reply.add("data", data);
        }
        return GSON.toJson(reply);
    }

    private static String error(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return GSON.toJson(reply);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
