/*
 * Runs a loopback HTTP server that answers every call from one JSON file read once at
 * construction; a missing or non-numeric sindex or count, or any other exception, becomes a 500
 * reply. In getNotices, sindex=2 and count=3 over four notices return entries 2 to 4, and sindex=0
 * returns only count-1 entries.
 */
package com.torletro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the notice ("what's new") web service the app's network package calls: a small local
 * HTTP server on 127.0.0.1 answering POST /service/V2/init, getStatus and getNotices from a data
 * file (stubs/server/notices.json: {"lastModified":..,"notices":[{nid,shortdesc,desc,noticedate,
 * thumbnail,actionname,actionurl}]}). Notices are numbered from 1 in the file's order.
 */
public class NoticeServer {
    final HttpServer http;
    final String base;
    final JSONObject data;

    public NoticeServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/service/V2/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() { http.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> p = CloudServer.params(ex, CloudServer.readAll(ex.getRequestBody()));
            String call = ex.getRequestURI().getPath().substring("/service/V2/".length());
            JSONArray notices = data.getJSONArray("notices");
            JSONObject reply = new JSONObject().put("status", "ok");
            if (call.equals("init")) {
                reply.put("noticeRevision", notices.length()).put("rankingRevision", 0).put("templateRevision", 0)
                        .put("uriDomain", base).put("uriPath", base);
            } else if (call.equals("getStatus")) {
                reply.put("noticeStatus", new JSONObject().put("maxId", notices.length())
                        .put("lastModified", data.getLong("lastModified")));
            } else if (call.equals("getNotices")) {
                int start = Integer.parseInt(CloudServer.first(p, "sindex"));
                int count = Integer.parseInt(CloudServer.first(p, "count"));
                JSONArray page = new JSONArray();
                for (int i = Math.max(start, 1); i < start + count && i <= notices.length(); i++) {
                    page.put(notices.get(i - 1));
                }
                reply.put("notices", page).put("totalCount", notices.length());
            } else {
                reply.put("status", "error");
            }
            CloudServer.json(ex, reply);
        } catch (Exception e) {
            CloudServer.reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }
}
