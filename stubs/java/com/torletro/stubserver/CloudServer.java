package com.torletro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the cloud drive server (the app's mediacloud client talks to it): a small local HTTP
 * server on 127.0.0.1 that keeps real state in memory: users and their sign-in tokens, folders and
 * files with revisions (the change list), chunked uploads and downloads (with Range).
 * Replies are JSON objects with "status":"success", or "errorCode"/"errorMessage" on failure.
 */
public class CloudServer {
    final HttpServer http;
    final String base;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();

    static class User {
        final int id;
        final String email;
        int revision;
        final Map<String, JSONObject> items = new TreeMap<>();
        final Map<String, byte[]> data = new HashMap<>();
        User(int id, String email) { this.id = id; this.email = email; }
    }

    static class Upload {
        User user;
        JSONObject item;
        final Map<Integer, byte[]> parts = new TreeMap<>();
    }

    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public String baseUrl() { return base; }

    public void stop() { http.stop(0); }

    /** The user with this e-mail, created on first use. */
    public synchronized User user(String email) {
        User user = users.get(email);
        if (user == null) users.put(email, user = new User(users.size() + 1, email));
        return user;
    }

    /** Stores a file (and its parent folders) as a client upload would; returns its item. */
    public synchronized JSONObject putFile(String email, String path, String mediaType, String mimeType,
                                           JSONObject tags, byte[] bytes) throws Exception {
        User user = user(email);
        for (int i = path.indexOf('/', 1); i > 0 && i < path.length() - 1; i = path.indexOf('/', i + 1)) {
            String dir = path.substring(0, i + 1);
            if (!exists(user, dir)) store(user, dir, null, null, new JSONObject(), null);
        }
        return store(user, path, mediaType, mimeType, tags == null ? new JSONObject() : tags, bytes);
    }

    public synchronized byte[] fileData(String email, String path) {
        User user = users.get(email);
        return user == null || !exists(user, path) ? null : user.data.get(path);
    }

    /** The stored path ending with this name, or null. */
    public synchronized String findPath(String email, String suffix) {
        User user = users.get(email);
        if (user != null) {
            for (String path : user.items.keySet()) {
                if (path.endsWith(suffix) && exists(user, path)) return path;
            }
        }
        return null;
    }

    public synchronized boolean exists(String email, String path) {
        return users.containsKey(email) && exists(users.get(email), path);
    }

    static boolean exists(User user, String path) {
        JSONObject item = user.items.get(path);
        return item != null && !"delete".equals(item.optString("action"));
    }

    JSONObject store(User user, String path, String mediaType, String mimeType, JSONObject tags, byte[] bytes)
            throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject item = new JSONObject().put("path", path).put("revision", ++user.revision)
                .put("action", "update").put("modified", now).put("clientModified", now).put("tags", tags);
        if (mediaType != null) item.put("mediaType", mediaType);
        if (mimeType != null) item.put("mimeType", mimeType);
        if (bytes != null) {
            item.put("size", bytes.length).put("md5", md5(bytes));
            user.data.put(path, bytes);
        }
        user.items.put(path, item);
        return item;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Form fields of the query string and of a urlencoded body, each name with all its values. */
    static Map<String, List<String>> params(HttpExchange ex, byte[] body) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = "application/x-www-form-urlencoded".equals(contentType(ex))
                ? new String(body, StandardCharsets.UTF_8) : "";
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    static String contentType(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type.split(";")[0].trim();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A client that asked to close gets it said back, so it keeps no dead connection.
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange ex, JSONObject json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("status", "fail").put("errorCode", code).put("errorMessage", message);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String[] route = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, List<String>> p = params(ex, body);
            synchronized (this) {
                switch (route[0]) {
                    case "signin": signInPage(ex, p); return;
                    case "part": putPart(ex, route, body); return;
                    case "data": download(ex, route); return;
                    case "thumbnail": thumbnail(ex, p); return;
                    default: json(ex, api(route, p));
                }
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String first(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null ? null : values.get(0);
    }

    /** The sign-in page signals success in its title: "Login Success&<token>". */
    void signInPage(HttpExchange ex, Map<String, List<String>> p) throws IOException {
        String email = first(p, "email");
        User user = user(email == null ? "user@example.com" : email);
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        reply(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Login Success&" + token
                + "</title></head><body>Signed in as " + user.email + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    JSONObject api(String[] route, Map<String, List<String>> p) throws Exception {
        String name = route[0];
        if (name.equals("init")) {
            JSONObject reply = new JSONObject().put("status", "success");
            for (String api : new String[] {"authorize", "signOut", "heartbeat", "changes", "metadata",
                    "createFolder", "uploadFile", "downloadFile", "delete", "thumbnail"}) {
                reply.put(api, base + "/" + api);
            }
            return reply.put("signInUrl", base + "/signin");
        }
        if (name.equals("upload")) return uploadStep(route, p);
        User user = tokens.get(first(p, "accessToken"));
        if (user == null) return error(101, "Invalid access token");
        String path = first(p, "path");
        switch (name) {
            case "authorize":
                JSONObject api = new JSONObject();
                for (String key : new String[] {"heartbeat", "changes", "metadata"}) api.put(key, base + "/" + key);
                return new JSONObject().put("status", "success").put("accessToken", first(p, "accessToken"))
                        .put("userId", user.id).put("email", user.email).put("api", api).put("heartbeatInterval", 3600);
            case "signOut":
                tokens.remove(first(p, "accessToken"));
                return ok();
            case "heartbeat":
                int revision = Integer.parseInt(first(p, "revision"));
                return ok().put("hasChanged", revision != user.revision).put("latestRevision", user.revision)
                        .put("startRevision", 0).put("purgeTo", 0);
            case "changes":
                return changes(user, p);
            case "metadata":
                JSONArray contents = new JSONArray();
                for (String each : p.containsKey("path") ? p.get("path") : new ArrayList<String>()) {
                    if (exists(user, each)) contents.put(user.items.get(each));
                }
                return ok().put("totalSize", contents.length()).put("contents", contents);
            case "createFolder":
                if (!path.endsWith("/")) path += "/";
                if (exists(user, path)) return error(205, "Path existed");
                return ok(store(user, path, first(p, "mediaType"), null, new JSONObject(first(p, "tags")), null));
            case "uploadFile":
                if (exists(user, path)) return error(208, "Path existed");
                Upload upload = new Upload();
                upload.user = user;
                upload.item = new JSONObject().put("path", path).put("mediaType", first(p, "mediaType"))
                        .put("tags", new JSONObject(first(p, "tags")));
                String id = UUID.randomUUID().toString();
                uploads.put(id, upload);
                JSONObject parts = new JSONObject();
                for (int i = 1; i <= Integer.parseInt(first(p, "totalPartAmount")); i++) {
                    parts.put(String.valueOf(i), base + "/part/" + id + "/" + i);
                }
                String at = base + "/upload/" + id + "/";
                return ok().put("URL", new JSONObject().put("list", at + "list").put("complete", at + "complete")
                        .put("abort", at + "abort").put("uploads", parts));
            case "downloadFile":
                if (!exists(user, path)) return error(202, "Path not existed");
                return ok().put("metadata", user.items.get(path))
                        .put("downloadURL", base + new java.net.URI(null, null, "/data/" + user.id + path, null).toASCIIString());
            case "delete":
                if (!exists(user, path)) return error(202, "Path not existed");
                user.items.put(path, new JSONObject(user.items.get(path).toString())
                        .put("action", "delete").put("revision", ++user.revision));
                user.data.remove(path);
                return ok();
            default:
                return error(301, "Unsupported API " + name);
        }
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success");
    }

    static JSONObject ok(JSONObject item) throws Exception {
        JSONObject reply = new JSONObject(item.toString());
        return reply.put("status", "success");
    }

    /** The items changed after revisionFrom (up to revisionTo), a page of pageSize at pageIndex (from 1). */
    JSONObject changes(User user, Map<String, List<String>> p) throws Exception {
        int from = Integer.parseInt(first(p, "revisionFrom"));
        int to = p.containsKey("revisionTo") ? Integer.parseInt(first(p, "revisionTo")) : user.revision;
        int size = p.containsKey("pageSize") ? Integer.parseInt(first(p, "pageSize")) : 400;
        int page = p.containsKey("pageIndex") ? Integer.parseInt(first(p, "pageIndex")) : 1;
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject item : user.items.values()) {
            int revision = item.getInt("revision");
            if (revision > from && revision <= to) changed.add(item);
        }
        changed.sort((a, b) -> a.optInt("revision") - b.optInt("revision"));
        JSONArray contents = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(changed.size(), page * size); i++) contents.put(changed.get(i));
        return ok().put("totalSize", changed.size()).put("latestRevision", to).put("purgeTo", 0)
                .put("contents", contents);
    }

    /** list / complete / abort of an upload started by uploadFile. */
    JSONObject uploadStep(String[] route, Map<String, List<String>> p) throws Exception {
        Upload upload = uploads.get(route[1]);
        if (upload == null || tokens.get(first(p, "accessToken")) != upload.user) return error(101, "Invalid upload");
        switch (route[2]) {
            case "list":
                JSONObject parts = new JSONObject();
                for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
                    parts.put(String.valueOf(part.getKey()), new JSONObject().put("size", part.getValue().length));
                }
                return ok().put("parts", parts);
            case "abort":
                uploads.remove(route[1]);
                return ok();
            default:
                int count = Integer.parseInt(first(p, "totalPartAmount"));
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (int i = 1; i <= count; i++) {
                    if (!upload.parts.containsKey(i)) return error(206, "Part " + i + " missing");
                    whole.write(upload.parts.get(i));
                }
                uploads.remove(route[1]);
                JSONObject item = upload.item;
                return ok(putFile(upload.user.email, item.getString("path"), item.getString("mediaType"),
                        null, item.getJSONObject("tags"), whole.toByteArray()));
        }
    }

    /** PUT of one part: answers its MD5 in the ETag, as a storage service does. */
    void putPart(HttpExchange ex, String[] route, byte[] body) throws Exception {
        Upload upload = uploads.get(route[1]);
        if (upload == null || !"PUT".equals(ex.getRequestMethod())) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        upload.parts.put(Integer.parseInt(route[2]), body);
        ex.getResponseHeaders().set("ETag", "\"" + md5(body).toLowerCase() + "\"");
        reply(ex, 200, "text/plain", new byte[0]);
    }

    /** GET of a file's bytes; a "Range: bytes=N-" request gets the rest from N (206). */
    void download(HttpExchange ex, String[] route) throws Exception {
        String path = ex.getRequestURI().getPath().substring(("/data/" + route[1]).length());
        byte[] bytes = null;
        for (User user : users.values()) {
            if (String.valueOf(user.id).equals(route[1]) && exists(user, path)) bytes = user.data.get(path);
        }
        if (bytes == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start N is read from the Range header. "bytes=N-M" still gets everything from N
        // to the end. A suffix range "bytes=-N" does not match the pattern, so the number parse
        // throws and the caller gets a 500. Under HTTP range requests, these would get bytes N to
        // M and the last N bytes.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        byte[] rest = java.util.Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        // A start at or past the end still gets 206 here, with an empty body and a Content-Range
        // whose first byte lies beyond the last. An HTTP server answers such a range with 416.
        reply(ex, from > 0 ? 206 : 200, "application/octet-stream", rest);
    }

    /** The thumbnail of a file is the file stored at its thumbnail path (/PDVD/.thumb/...). */
    void thumbnail(HttpExchange ex, Map<String, List<String>> p) throws Exception {
        User user = tokens.get(first(p, "accessToken"));
        String path = first(p, "path");
        byte[] bytes = user == null || path == null ? null
                : user.data.get("/PDVD/.thumb/" + path.substring("/PDVD/".length()) + ".jpg");
        if (bytes == null) reply(ex, 404, "text/plain", new byte[0]);
        else reply(ex, 200, "image/jpeg", bytes);
    }
}
