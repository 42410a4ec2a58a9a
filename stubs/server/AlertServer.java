/*
 * Stand-in for the app's server (not the real one, which can't be had here): a small working
 * replacement of the api/*.asp endpoints that RetrofitInterface calls, to the contract in
 * ../shared/SCOPE.md. Users live in memory; quakes, feed entries and rescue points come from a
 * JSON data file ({"quakes":[...],"feed":[...],"rescue_points":[...]}) re-read on each request.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertServer {
    private static final String[] FIELDS = {"id", "user_name", "pass", "type", "name", "phone", "mail", "tc",
            "address", "work_address", "illness", "person", "animal", "blood", "defect", "profession",
            "lat", "lng", "last_lat", "last_lng", "last_alt", "condition"};
    private static final String[] UPDATE_FIELDS = {"pass", "phone", "mail", "name", "tc", "illness", "address",
            "work_address", "blood", "defect", "person", "animal", "profession", "lat", "lng", "last_alt"};
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final HttpServer http;
    private final Path data;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<String>> friends = new HashMap<>();
    /** The event of each user's last condition report. */
    public final Map<String, String> events = new HashMap<>();
    private int nextId = 1;

    /** Listens on 127.0.0.1 at port (0 for a free one) and serves from the data file. */
    public AlertServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** The base URL to hand to the app; it ends in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1).replace(".asp", "");
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonElement reply = handle(endpoint, query, form);
        byte[] body = (reply == null ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** One request: the endpoint's name without "api/" and ".asp", its query and its form fields. */
    public synchronized JsonElement handle(String endpoint, Map<String, String> query, Map<String, String> form) {
        String id = query.getOrDefault("id", "");
        JsonObject user = users.get(id);
        switch (endpoint) {
            case "info_login":
                for (JsonObject u : users.values()) {
                    if (str(u, "user_name").equals(form.get("user_name")) && str(u, "pass").equals(form.get("pass"))) {
                        return reply(u);
                    }
                }
                return error("None");
            case "info_register":
                for (JsonObject u : users.values()) {
                    if (str(u, "user_name").equals(form.get("user_name"))) return error("user_exist");
                }
                JsonObject created = new JsonObject();
                for (String field : FIELDS) created.addProperty(field, "");
                for (String field : new String[]{"lat", "lng", "last_lat", "last_lng", "last_alt"}) created.addProperty(field, "0");
                created.addProperty("id", String.valueOf(nextId++));
                for (String field : new String[]{"user_name", "pass", "type"}) created.addProperty(field, form.getOrDefault(field, ""));
                users.put(str(created, "id"), created);
                return reply(created);
            case "info_show":
                return user == null ? error("none_user") : reply(user);
            case "info_update":
                if (user == null) return error("None");
                for (String field : UPDATE_FIELDS) {
                    if (form.containsKey(field)) user.addProperty(field, form.get(field));
                }
                if (str(user, "condition").isEmpty()) user.addProperty("condition", "0");
                return reply(user);
            case "info_relocate":
                if (user == null) return error("none_user");
                user.addProperty("last_lat", form.getOrDefault("lat", "0"));
                user.addProperty("last_lng", form.getOrDefault("lng", "0"));
                user.addProperty("last_alt", form.getOrDefault("last_alt", "0"));
                return reply(user);
            case "info_notify":
                if (user == null) return error("none_user");
                for (String field : new String[]{"condition", "last_lat", "last_lng", "last_alt"}) {
                    if (form.containsKey(field)) user.addProperty(field, form.get(field));
                }
                events.put(id, query.get("event"));
                return reply(user);
            case "info_remove":
                users.remove(id);
                friends.remove(id);
                friends.values().forEach(list -> list.remove(id));
                JsonObject removed = error("");
                JsonArray result = new JsonArray();
                JsonObject name = new JsonObject();
                name.addProperty("name", "removed");
                result.add(name);
                removed.add("result", result);
                return removed;
            case "show_friends":
                JsonArray list = new JsonArray();
                for (String friend : friends.getOrDefault(id, new ArrayList<>())) list.add(users.get(friend));
                return list;
            case "info_add_friend":
                String phone = form.getOrDefault("phone", "");
                for (JsonObject u : users.values()) {
                    String other = str(u, "id");
                    if (!other.equals(id) && !phone.isEmpty() && str(u, "phone").equals(phone)) {
                        List<String> mine = friends.computeIfAbsent(id, k -> new ArrayList<>());
                        if (mine.size() >= 5) return error("full_user");
                        if (!mine.contains(other)) mine.add(other);
                        return error("");
                    }
                }
                return error("none_user");
            case "info_friend_remove":
                friends.getOrDefault(id, new ArrayList<>()).remove(form.get("friend"));
                return error("");
            case "show_affected":
                JsonArray affected = new JsonArray();
                for (JsonObject u : users.values()) {
                    String condition = str(u, "condition");
                    if (!str(u, "id").equals(id) && (condition.equals("2") || condition.equals("3"))) affected.add(u);
                }
                return affected;
            case "show_quakes":
                return newestFirst(read("quakes"));
            case "show_alert":
                return read("feed");
            case "show_rescue_points":
                return read("rescue_points");
            case "show_notifications":
                JsonObject notifications = error("");
                notifications.add("result", newestFirst(read("feed")));
                return notifications;
            default:
                return null;
        }
    }

    private JsonArray read(String key) {
        try {
            return JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonArray newestFirst(JsonArray entries) {
        List<JsonElement> sorted = new ArrayList<>(entries.asList());
        sorted.sort(Comparator.comparing((JsonElement e) -> LocalDateTime.parse(
                str(e.getAsJsonObject(), "tarih") + " " + str(e.getAsJsonObject(), "saat"), WHEN)).reversed());
        JsonArray array = new JsonArray();
        sorted.forEach(array::add);
        return array;
    }

    private static String str(JsonObject object, String field) {
        return object.has(field) ? object.get(field).getAsString() : "";
    }

    private static JsonObject error(String error) {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        return object;
    }

    private static JsonObject reply(JsonObject user) {
        JsonObject object = error("");
        JsonArray result = new JsonArray();
        result.add(user);
        object.add("result", result);
        return object;
    }
}
