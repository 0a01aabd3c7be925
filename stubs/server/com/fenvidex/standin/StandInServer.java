// Stand-in for two outside servers, on one local HTTP port:
//  - Pipedrive's REST API v1 (the subset CRMS.Pipedrive calls): users/me, persons (search by phone,
//    create, get), activities (create, get, update), deals (create, get); data in memory; every
//    request must carry ?api_token=<the token the server was started with>, else 401;
//  - the app maker's backend: /api/corporate/check and /api/corporate/trial ALWAYS refuse;
//    /api/users and /api/purchases are accepted and recorded; /api/upload stores the posted file
//    under uploadsDir()/<bucket>/<dir>/<name>.
// Tests: StandInServer s = StandInServer.start(0, "token"); ... s.url(), s.persons(), s.stop().
package com.fenvidex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    private final HttpServer server;
    private final String token;
    private final File uploadsDir;

    private final Map<Integer, JSONObject> persons = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> activities = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> deals = new LinkedHashMap<>();
    private int nextId = 1;

    private final List<Map<String, String>> corporateChecks = new ArrayList<>();
    private final List<Map<String, String>> usersPosts = new ArrayList<>();
    private final List<Map<String, String>> purchasesPosts = new ArrayList<>();

    private StandInServer(int port, String token) throws IOException {
        this.token = token;
        uploadsDir = Files.createTempDirectory("standin-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, String apiToken) throws IOException {
        return new StandInServer(port, apiToken);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String token() {
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> persons() {
        return new ArrayList<>(persons.values());
    }

    public synchronized List<JSONObject> activities() {
        return new ArrayList<>(activities.values());
    }

    public synchronized List<JSONObject> deals() {
        return new ArrayList<>(deals.values());
    }

    public synchronized List<Map<String, String>> corporateChecks() {
        return new ArrayList<>(corporateChecks);
    }

    public synchronized List<Map<String, String>> usersPosts() {
        return new ArrayList<>(usersPosts);
    }

    public synchronized List<Map<String, String>> purchasesPosts() {
        return new ArrayList<>(purchasesPosts);
    }

    public File uploadsDir() {
        return uploadsDir;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            JSONObject res;
            synchronized (this) {
                if (path.startsWith("/api/v1/")) {
                    if (!token.equals(query.get("api_token"))) {
                        res = fail(401, "unauthorized access");
                    } else {
                        res = pipedrive(method, path.substring("/api/v1/".length()), query, body);
                    }
                } else if (path.startsWith("/api/")) {
                    res = method.equals("POST") ? backend(path, query, body) : fail(405, "method not allowed");
                } else {
                    res = fail(404, "not found");
                }
            }
            status = res.optInt("errorCode", 200);
            answer = res.toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = "{\"success\":false,\"error\":\"bad request\",\"errorCode\":400}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject pipedrive(String method, String path, Map<String, String> query, byte[] body)
            throws JSONException {
        String[] p = path.split("/");
        if (method.equals("GET") && path.equals("users/me")) {
            // The same fixed user answers for any valid token, while real Pipedrive returns the
            // user who owns the token.
            return ok(new JSONObject().put("id", 1).put("name", "Stand-in User").put("email", "user@localhost"));
        }
        if (method.equals("GET") && path.equals("persons/search")) {
            // Only the digits of the term are matched against phone digits, and every hit scores
            // 1.0; real Pipedrive also searches names, emails and other fields and ranks its
            // results.
            return ok(new JSONObject().put("items", searchPersons(query.get("term"))));
        }
        if (method.equals("POST") && p.length == 1) {
            JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (path.equals("persons")) {
                if (in.optString("name").isEmpty()) {
                    return fail(400, "Name must be given.");
                }
                Object phone = in.opt("phone");
                if (phone instanceof String) {
                    in.put("phone", new JSONArray().put(new JSONObject().put("value", phone)
                            .put("primary", true).put("label", "work")));
                }
                return ok(store(persons, in));
            }
            if (path.equals("activities")) {
                return ok(store(activities, in));
            }
            if (path.equals("deals")) {
                if (in.optString("title").isEmpty()) {
                    return fail(400, "Title must be given.");
                }
                return ok(store(deals, in));
            }
        }
        if (p.length == 2 && p[1].matches("\\d+")) {
            Map<Integer, JSONObject> table = p[0].equals("persons") ? persons
                    : p[0].equals("activities") ? activities : p[0].equals("deals") ? deals : null;
            JSONObject item = table == null ? null : table.get(Integer.parseInt(p[1]));
            if (table != null && item == null) {
                return fail(404, p[0] + " not found");
            }
            if (item != null && method.equals("GET")) {
                return ok(item);
            }
            // Only activities can be updated here: a PUT on an existing person or deal falls
            // through to the 404 below, while real Pipedrive updates both.
            if (item != null && method.equals("PUT") && table == activities) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("id")) {
                        item.put(k, in.get(k));
                    }
                }
                return ok(item);
            }
        }
        // Every other call, DELETE included, ends here, though real Pipedrive can delete persons,
        // activities and deals.
        return fail(404, "Unknown method .");
    }

    // persons whose phone digits contain the digits of the term
    private JSONArray searchPersons(String term) throws JSONException {
        JSONArray items = new JSONArray();
        String digits = term == null ? "" : term.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return items;
        }
        for (JSONObject person : persons.values()) {
            JSONArray phones = new JSONArray();
            boolean hit = false;
            JSONArray stored = person.optJSONArray("phone");
            for (int i = 0; stored != null && i < stored.length(); i++) {
                String value = stored.getJSONObject(i).optString("value");
                phones.put(value);
                hit |= value.replaceAll("\\D", "").contains(digits);
            }
            if (hit) {
                items.put(new JSONObject().put("result_score", 1.0).put("item", new JSONObject()
                        .put("id", person.getInt("id")).put("type", "person").put("name", person.optString("name"))
                        .put("phones", phones).put("organization", JSONObject.NULL)));
            }
        }
        return items;
    }

    private JSONObject store(Map<Integer, JSONObject> table, JSONObject in) throws JSONException {
        int id = nextId++;
        in.put("id", id);
        table.put(id, in);
        return in;
    }

    private JSONObject backend(String path, Map<String, String> query, byte[] body) throws JSONException {
        switch (path) {
            case "/api/corporate/check":
                corporateChecks.add(parseForm(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject().put("success", false).put("msg", "key_not_found");
            case "/api/corporate/trial":
                return new JSONObject().put("success", false).put("msg", "error_code");
            case "/api/users":
                usersPosts.add(parseForm(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject().put("success", true);
            case "/api/purchases":
                purchasesPosts.add(parseForm(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject().put("success", true);
            case "/api/upload":
                Path root = uploadsDir.toPath().toAbsolutePath().normalize();
                String bucket = query.get("bucket"), dir = query.get("dir"), name = query.get("name");
                if (bucket == null || dir == null || name == null || name.isEmpty()) {
                    return fail(400, "bucket, dir and name are required");
                }
                Path target = root.resolve(bucket).resolve(dir).resolve(name).normalize();
                if (!target.startsWith(root) || target.equals(root)) {
                    return fail(400, "bad path");
                }
                try {
                    Files.createDirectories(target.getParent());
                    Files.write(target, body);
                } catch (IOException e) {
                    return fail(500, e.getMessage());
                }
                return new JSONObject().put("success", true);
            default:
                return fail(404, "not found");
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject fail(int code, String error) {
        try {
            return new JSONObject().put("success", false).put("error", error).put("errorCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}
