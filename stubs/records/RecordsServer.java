/*
 * Stand-in for the records server that HttpUtils posts to (it cannot be had here): a small HTTP
 * server on loopback that keeps the people, readings and meter bindings posted to /record/ and
 * answers the queries from them. It is no part of the app; the host example and the tests start it.
 */
package records;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordsServer {

    public static final int PORT = 18066;

    private final HttpServer server;
    private int nextId = 1;
    /** login phone → (person's phone → person) */
    private final Map<String, Map<String, Map<String, Object>>> people = new HashMap<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    /** meter MAC → login phone */
    private final Map<String, String> bindings = new HashMap<>();

    private RecordsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/record/", this::handle);
    }

    public static RecordsServer start() throws IOException {
        RecordsServer recordsServer = new RecordsServer();
        recordsServer.server.start();
        return recordsServer;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String boundLogin(String mac) {
        return bindings.get(mac);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String op = exchange.getRequestURI().getPath().substring("/record/".length());
        int status = 200;
        Map<String, Object> body = new LinkedHashMap<>();
        synchronized (this) {
            String missing = missing(op, form);
            if (missing != null) {
                status = 400;
                body.put("code", 400);
                body.put("msg", "missing " + missing);
            } else if (!answer(op, form, body)) {
                status = 404;
                body.put("code", 404);
                body.put("msg", "not found");
            } else {
                body.put("code", 200);
                body.put("msg", "success");
            }
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String missing(String op, Map<String, String> form) {
        String[] required;
        switch (op) {
            case "addClPerson":
                required = new String[]{"addPhone", "clName", "clPhone"};
                break;
            case "delClPerson":
                required = new String[]{"addPhone", "clPhone"};
                break;
            case "add":
                required = new String[]{"name", "phone", "high", "low", "rate", "clTime"};
                break;
            case "bind":
                required = new String[]{"phone", "mac"};
                break;
            case "queryClRecords":
                required = new String[]{"clPersonPhone"};
                break;
            default:
                required = new String[]{"phone"};
        }
        for (String name : required) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    /** Carries out one call; false when the operation or the person it names is unknown. */
    private boolean answer(String op, Map<String, String> form, Map<String, Object> body) {
        switch (op) {
            case "addClPerson": {
                Map<String, Object> person = peopleOf(form.get("addPhone")).computeIfAbsent(form.get("clPhone"), phone -> {
                    Map<String, Object> created = new LinkedHashMap<>();
                    created.put("id", nextId++);
                    created.put("clPhone", phone);
                    created.put("selfFlag", phone.equals(form.get("addPhone")) ? 1 : 0);
                    return created;
                });
                person.put("clName", form.get("clName"));
                return true;
            }
            case "delClPerson":
                return peopleOf(form.get("addPhone")).remove(form.get("clPhone")) != null;
            case "add": {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("id", nextId++);
                for (String name : new String[]{"androidId", "model", "sdk", "name", "phone", "mac", "clTime", "high", "low", "rate"}) {
                    record.put(name, form.get(name));
                }
                records.add(record);
                return true;
            }
            case "bind":
                bindings.put(form.get("mac"), form.get("phone"));
                return true;
            case "queryClPersonList":
            case "queryByUserPhone": {
                List<Map<String, Object>> data = new ArrayList<>();
                for (Map<String, Object> person : peopleOf(form.get("phone")).values()) {
                    Map<String, Object> item = new LinkedHashMap<>(person);
                    if (op.equals("queryByUserPhone")) {
                        item.put("recentRecord", recordsOf(List.of((String) person.get("clPhone"))));
                    }
                    data.add(item);
                }
                body.put("data", data);
                body.put("count", data.size());
                return true;
            }
            case "queryClRecords": {
                List<Map<String, Object>> data = recordsOf(new ArrayList<>(peopleOf(form.get("clPersonPhone")).keySet()));
                body.put("data", data);
                body.put("count", data.size());
                return true;
            }
            default:
                return false;
        }
    }

    private Map<String, Map<String, Object>> peopleOf(String loginPhone) {
        return people.computeIfAbsent(loginPhone, phone -> new LinkedHashMap<>());
    }

    /** The readings of these people, newest first. */
    private List<Map<String, Object>> recordsOf(List<String> phones) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (phones.contains(record.get("phone"))) {
                result.add(record);
            }
        }
        result.sort(Comparator.comparing((Map<String, Object> record) -> (String) record.get("clTime")).reversed());
        return result;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
