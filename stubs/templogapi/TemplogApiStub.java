/*
 * Stand-in for the TempLog API server (a PHP service that can't be had here): a small working
 * replacement built on the JDK's HttpServer and Gson. It answers GET api.php?action=NAME for the
 * actions the app calls, computing every answer from data kept in memory and loaded at start
 * from a JSON file (stubs/data.json is the example). Times are "yyyy-MM-dd HH:mm:ss" local time;
 * in the file a reading or alert may give "minutes_ago" instead.
 * Run alone: TemplogApiStub PORT DATA_FILE (see README).
 */
package templogapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class TemplogApiStub {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[][] LOGIN_PARAMS = {{"nom_client", "name"}, {"pass", "password"}, {"tel1", "tel1"},
            {"tel2", "tel2"}, {"adr", "adr"}, {"pik", "pik"}, {"borne", "borne"}, {"subscriptionDate", "subscription_date"}};

    /** logins, stations (clientId, site, du, au, max_sms), readings, alerts */
    public final JsonObject data;
    private final Map<String, Integer> smsSentToday = new HashMap<>();
    private final HttpServer server;

    public TemplogApiStub(int port, Path dataFile) throws IOException {
        data = new JsonParser().parse(Files.readString(dataFile)).getAsJsonObject();
        for (String list : new String[]{"readings", "alerts"}) {
            for (JsonObject item : all(list, o -> o.has("minutes_ago"))) {
                String time = LocalDateTime.now().minusMinutes(item.remove("minutes_ago").getAsLong()).format(TIME);
                if (list.equals("alerts")) {
                    item.addProperty("time", time);
                } else {
                    item.addProperty("logtime", time);
                    item.addProperty("appliance_time", time);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new TemplogApiStub(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("TempLog API stand-in at http://127.0.0.1:" + args[0] + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonElement answer = answer(query);
        byte[] body = (answer == null ? "{}" : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        JsonObject client = q.containsKey("client_name") ? first("logins", o -> str(o, "name").equals(q.get("client_name"))) : null;
        String clientId = q.containsKey("clientid") ? q.get("clientid") : client == null ? "" : str(client, "id");
        JsonObject station = first("stations", o -> str(o, "clientId").equals(clientId) && str(o, "site").equals(q.get("station")));
        JsonObject login = first("logins", o -> str(o, "id").equals(clientId));
        JsonObject notification = first("alerts", o -> str(o, "id").equals(q.get("notif_id")));
        switch (action) {
            case "login":
                if (!q.containsKey("clientid")) {
                    login = first("logins", o -> str(o, "name").equals(q.get("user")) && str(o, "password").equals(q.get("pass")));
                }
                if (login == null) {
                    return message("Invalid username or password");
                }
                JsonObject loggedIn = message("Login successful");
                loggedIn.add("user", login);
                return loggedIn;
            case "getAllStations":
                JsonArray sites = new JsonArray();
                for (JsonObject s : all("stations", o -> str(o, "clientId").equals(clientId))) {
                    JsonObject site = new JsonObject();
                    site.add("site", s.get("site"));
                    sites.add(site);
                }
                return sites;
            case "getClientStationPikBorne":
                if (station == null) {
                    return new JsonObject();
                }
                JsonObject pikBorne = message("Get Pik Borne successful");
                JsonObject thresholds = new JsonObject();
                thresholds.add("du", station.get("du"));
                thresholds.add("au", station.get("au"));
                pikBorne.add("station", thresholds);
                return pikBorne;
            case "updateClientPik":
                if (station == null) {
                    return message("Station not found");
                }
                station.addProperty("du", q.get("pik"));
                station.addProperty("au", q.get("borne"));
                return message("PIK updated successfully");
            case "getClientRoomState":
                List<JsonObject> readings = stationReadings(clientId, q.get("station"));
                return readings.isEmpty() ? null : readings.get(readings.size() - 1);
            case "getAllClientNotification":
                if ("All".equals(q.get("client_name"))) {
                    return array(all("alerts", o -> num(o, "sms_sent") == 0));
                }
                return array(all("alerts", o -> str(o, "client_id").equals(clientId) && num(o, "consumed") == 0
                        && ("ALL".equals(q.get("station")) || str(o, "site").equals(q.get("station")))));
            case "consumeClientNotification":
                if (notification == null) {
                    return message("Notification not found");
                }
                if ("1".equals(q.get("consume_sms"))) {
                    notification.addProperty("sms_sent", 1);
                    smsSentToday.merge(str(notification, "client_id") + "|" + str(notification, "site") + "|" + LocalDate.now(), 1, Integer::sum);
                } else {
                    notification.addProperty("consumed", 1);
                }
                return message("Notification consumed");
            case "consumeClientAndroidNotification":
                if (notification == null) {
                    return message("Notification not found");
                }
                notification.addProperty("android_consumed", 1);
                return message("Notification consumed");
            case "canSendSms":
                int sent = smsSentToday.getOrDefault(clientId + "|" + q.get("station") + "|" + LocalDate.now(), 0);
                return message(station != null && sent < num(station, "max_sms") ? "SMS can be sent." : "SMS limit reached.");
            case "getNonAliveStation_V2":
                return message("Number of created notifications: " + addDeadStationAlerts());
            case "getClientChart":
                String from = q.getOrDefault("fromDate", ""), to = q.getOrDefault("toDate", "");
                List<JsonObject> chart = stationReadings(clientId, q.get("station"));
                chart.removeIf(o -> str(o, "logtime").substring(0, 10).compareTo(from) < 0 || str(o, "logtime").substring(0, 10).compareTo(to) > 0);
                return array(chart);
            case "changePassword":
                login = first("logins", o -> str(o, "name").equals(q.get("user")) && str(o, "password").equals(q.get("oldPass")));
                if (login == null) {
                    return message("Invalid username or password");
                }
                login.addProperty("password", q.get("newPass"));
                return message("Password changed successfully");
            case "getAllLogins":
                return data.get("logins");
            case "addLogin":
                if (first("logins", o -> str(o, "name").equals(q.get("nom_client"))) != null) {
                    return message("Login already exists");
                }
                login = new JsonObject();
                login.addProperty("id", nextId("logins"));
                login.addProperty("type", "CLIENT");
                data.getAsJsonArray("logins").add(setLogin(login, q));
                return message("Login added successfully");
            case "updateLogin":
                if (login == null) {
                    return message("Login not found");
                }
                setLogin(login, q);
                return message("Login updated successfully");
            case "delLogin":
                return message(data.getAsJsonArray("logins").remove(login) ? "Login deleted successfully" : "Login not found");
            default:
                return message("Unknown action");
        }
    }

    private JsonObject setLogin(JsonObject login, Map<String, String> q) {
        for (String[] param : LOGIN_PARAMS) {
            login.addProperty(param[1], q.getOrDefault(param[0], ""));
        }
        login.addProperty("active_sms", Integer.parseInt(q.getOrDefault("isSmsActive", "0")));
        return login;
    }

    // A station whose last reading is 15 minutes old or more, with no open DEAD STATION alert, gets one
    private int addDeadStationAlerts() {
        int created = 0;
        for (JsonObject s : all("stations", o -> true)) {
            List<JsonObject> readings = stationReadings(str(s, "clientId"), str(s, "site"));
            if (readings.isEmpty()) {
                continue;
            }
            JsonObject last = readings.get(readings.size() - 1);
            long age = Duration.between(LocalDateTime.parse(str(last, "logtime"), TIME), LocalDateTime.now()).toMinutes();
            if (age < 15 || first("alerts", o -> str(o, "client_id").equals(str(s, "clientId")) && str(o, "site").equals(str(s, "site"))
                    && str(o, "notif_about").equals("DEAD STATION") && num(o, "consumed") == 0) != null) {
                continue;
            }
            JsonObject alert = new JsonObject();
            alert.addProperty("id", nextId("alerts"));
            alert.add("client_id", s.get("clientId"));
            alert.add("templog", last.get("temp"));
            alert.add("time", last.get("logtime"));
            alert.add("site", s.get("site"));
            alert.addProperty("notif_about", "DEAD STATION");
            for (String flag : new String[]{"sms_sent", "power_triggered", "pik_triggered", "consumed", "android_consumed"}) {
                alert.addProperty(flag, 0);
            }
            data.getAsJsonArray("alerts").add(alert);
            created++;
        }
        return created;
    }

    // That station's readings, oldest first
    private List<JsonObject> stationReadings(String clientId, String site) {
        List<JsonObject> readings = all("readings", o -> str(o, "clientId").equals(clientId) && str(o, "site").equals(site));
        readings.sort(Comparator.comparing(o -> str(o, "logtime")));
        return readings;
    }

    private List<JsonObject> all(String list, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (test.test(element.getAsJsonObject())) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    private int nextId(String list) {
        return all(list, o -> true).stream().mapToInt(o -> num(o, "id")).max().orElse(0) + 1;
    }

    private JsonObject first(String list, Predicate<JsonObject> test) {
        List<JsonObject> found = all(list, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
