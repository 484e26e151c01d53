// Stands in for the maker's content REST server (AltecManagerApi) and the files it links to, on loopback.
package com.welvirel.am.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers every route of AltecManagerApi under /api/ and /api/preview/ from catalog.json (items
 * marked "preview" only under /api/preview/, items without "locale" are en_US), keeps POST bodies in memory and serves files/.
 * Robolectric loads this class once per sandbox, so there is one server per sandbox (and so per
 * AltecManagerApi companion), which is one per JVM when all tests share a sandbox.
 */
public final class ContentServer {
    private static ContentServer instance;

    private final JsonObject catalog;
    private final String baseUrl;
    private final String host;
    private final Map<String, List<String>> posted = new HashMap<>();
    private volatile boolean failing;
    private boolean holding;

    private ContentServer(HttpServer server) throws IOException {
        try (InputStream in = resource("catalog.json")) {
            catalog = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        baseUrl = host + "/api/";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized ContentServer start() {
        if (instance == null) {
            try {
                instance = new ContentServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("api.baseUrl", instance.baseUrl);
        return instance;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The JSON bodies received so far on a POST route such as "subscribers/add". */
    public List<String> posted(String route) {
        synchronized (posted) {
            return new ArrayList<>(posted.getOrDefault(route, Collections.emptyList()));
        }
    }

    /** While true every route answers HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** While true every answer waits, as on a slow network, until this is set false again. */
    public synchronized void setHolding(boolean holding) {
        this.holding = holding;
        notifyAll();
    }

    private synchronized void waitWhileHolding() {
        try {
            while (holding) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ContentServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("no resource " + name);
        return in;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            waitWhileHolding();
            String path = exchange.getRequestURI().getPath();
            if (failing) {
                send(exchange, 500, "application/json", envelope("error", "server failure", 500, null));
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                byte[] body;
                try (InputStream in = resource(path.substring(1))) {
                    body = in.readAllBytes();
                } catch (IOException e) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, contentType(path), body);
            } else if (path.startsWith("/api/")) {
                boolean preview = path.startsWith("/api/preview/");
                String route = path.substring(preview ? "/api/preview/".length() : "/api/".length());
                if ("POST".equals(exchange.getRequestMethod())) {
                    post(exchange, route.replaceAll("/+$", ""));
                } else {
                    JsonElement data = answer(route, preview);
                    if (data == null) {
                        send(exchange, 404, "application/json", envelope("error", "no such route", 404, null));
                    } else {
                        send(exchange, 200, "application/json", envelope("ok", "", 0, data));
                    }
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void post(HttpExchange exchange, String route) throws IOException {
        if (!Arrays.asList("userdevices/add", "push/register", "subscribers/add").contains(route)) {
            send(exchange, 404, "application/json", envelope("error", "no such route", 404, null));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        int count;
        synchronized (posted) {
            List<String> list = posted.computeIfAbsent(route, k -> new ArrayList<>());
            list.add(body.toString(StandardCharsets.UTF_8));
            count = list.size();
        }
        send(exchange, 200, "application/json", envelope("ok", "", 0, new JsonPrimitive("added " + count)));
    }

    /** The data of a GET route, or null when there is no such route. */
    private JsonElement answer(String route, boolean preview) {
        List<String> parts = new ArrayList<>();
        for (String part : route.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        if (!parts.isEmpty() && parts.get(parts.size() - 1).equals("withcustom")) parts.remove(parts.size() - 1);
        if (parts.size() < 2) return null;
        String kind = parts.get(0);
        String model = null, category = null, locale = null;
        Integer type = null;
        int i = 1;
        if (parts.get(i).equals("all")) {
            i++;
        } else if (kind.equals("products") && (parts.get(i).equals("speakers") || parts.get(i).equals("headphones"))) {
            type = parts.get(i++).equals("speakers") ? 0 : 1;
        } else {
            while (i + 1 < parts.size() && (parts.get(i).equals("model") || parts.get(i).equals("category"))) {
                if (parts.get(i).equals("model")) model = parts.get(i + 1);
                else category = parts.get(i + 1);
                i += 2;
            }
            if (model == null && category == null) return null;
        }
        if (i < parts.size()) locale = parts.get(i++);
        if (i < parts.size()) return null;
        String source = kind.equals("sbg") ? "sbg" : kind;
        if (!catalog.has(source) || !(catalog.get(source).isJsonArray())) return null;

        JsonArray result = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray(source)) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (!preview && item.has("preview") && item.get("preview").getAsBoolean()) continue;
            if (locale != null && !(item.has("locale") ? item.get("locale").getAsString() : "en_US").equals(locale)) continue;
            if (type != null && item.get("type").getAsInt() != type) continue;
            if (model != null && !matchesModel(item, model)) continue;
            if (category != null) {
                if (item.has("qa")) {
                    JsonObject qa = new JsonObject();
                    for (Map.Entry<String, JsonElement> topic : item.getAsJsonObject("qa").entrySet()) {
                        if (topic.getKey().equalsIgnoreCase(category)) qa.add(topic.getKey(), topic.getValue());
                    }
                    if (qa.size() == 0) continue;
                    item.add("qa", qa);
                } else if (!item.has("category") || !item.get("category").getAsString().equalsIgnoreCase(category)) {
                    continue;
                }
            }
            result.add(complete(kind, item, preview));
        }
        JsonObject data = new JsonObject();
        data.add("collection", links(result));
        return data;
    }

    private static boolean matchesModel(JsonObject item, String model) {
        if (item.has("models")) {
            for (JsonElement m : item.getAsJsonArray("models")) {
                if (m.getAsString().equals(model)) return true;
            }
            return false;
        }
        return item.has("model") && item.get("model").getAsString().equals(model);
    }

    /** Fills the fields an item's response class has that the data file derives. */
    private JsonObject complete(String kind, JsonObject item, boolean preview) {
        if (kind.equals("products")) {
            for (Map.Entry<String, JsonElement> field : catalog.getAsJsonObject("productDefaults").entrySet()) {
                if (!item.has(field.getKey())) item.add(field.getKey(), field.getValue());
            }
        } else if (kind.equals("news")) {
            LocalDate date = LocalDate.parse(item.get("date").getAsString());
            item.addProperty("year", date.getYear());
            item.addProperty("timestamp", date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        } else if (kind.equals("tips")) {
            for (JsonElement product : catalog.getAsJsonArray("products")) {
                JsonObject p = product.getAsJsonObject();
                boolean previewOnly = p.has("preview") && p.get("preview").getAsBoolean();
                if (p.get("model").getAsString().equals(item.get("model").getAsString()) && (preview || !previewOnly)) {
                    item.add("modelInfo", complete("products", p.deepCopy(), preview));
                }
            }
        }
        return item;
    }

    /** Writes links to served files ("/files/...") against the address the server listens on. */
    private JsonElement links(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) array.add(links(e));
            return array;
        }
        if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) object.add(e.getKey(), links(e.getValue()));
            return object;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(host + element.getAsString());
        }
        return element;
    }

    private static byte[] envelope(String status, String err, int errCode, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", status);
        envelope.addProperty("err", err);
        envelope.addProperty("errCode", errCode);
        envelope.add("data", data);
        return new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".avi")) return "video/x-msvideo";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
