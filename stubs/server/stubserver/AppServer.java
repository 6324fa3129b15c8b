package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import swin.com.iapp.AppConfig;
import swin.com.iapp.util.CryptoUtils;

/**
 * Stand-in for the app's servers, which can't be had: a plain HTTP server on 127.0.0.1 that the
 * tests and the start runner start (it is not part of the app). Each request's form field "key"
 * is decrypted with CryptoUtils and AppConfig.cryptoKey; the answer is BaseResultEntity JSON
 * computed from the request. start() points the HTTP stand-ins at it through {@code stub.server}.
 */
public class AppServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Function<Map<String, Object>, Object>> routes = new HashMap<>();

    /** The newest app version the version check knows; a test may raise it. */
    public volatile int latestVersion = AppConfig.versionCode;

    public final UserEndpoints users;
    public final SearchEndpoints search;

    /** The kuplay withdrawal orders taken, as "type:account:amount". */
    public final List<String> orders = new CopyOnWriteArrayList<>();

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        routes.put("/user/v2/checkVersion", this::checkVersion);
        users = new UserEndpoints(this);
        search = new SearchEndpoints(this);
        routes.put("/cgi/api.ashx/order/info.do", this::withdrawOrder);
    }

    public AppServer start() {
        server.start();
        System.setProperty("stub.server", baseUrl());
        return this;
    }

    public void stop() {
        System.clearProperty("stub.server");
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an endpoint: the decrypted request in, the reply object (written as JSON; bytes as they are) out. */
    public void route(String path, Function<Map<String, Object>, Object> handler) {
        routes.put(path, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Function<Map<String, Object>, Object> handler = routes.get(exchange.getRequestURI().getPath());
        byte[] out;
        int status = 200;
        if (handler == null) {
            status = 404;
            out = "no such endpoint".getBytes(StandardCharsets.UTF_8);
        } else {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            form.putAll(parseForm(query == null ? "" : query));
            Map<String, Object> request = decryptKey(form.get("key"));
            if (request == null) {
                request = new LinkedHashMap<>(form);
            }
            Object reply = handler.apply(request);
            out = reply instanceof byte[] ? (byte[]) reply
                    : (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, Object> decryptKey(String key) {
        if (key == null) {
            return null;
        }
        String json = CryptoUtils.decrypt(AppConfig.cryptoKey, key);
        return json == null ? null : GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }

    public static Map<String, Object> result(String code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    /** A request field as a whole number (Gson reads JSON numbers as doubles). */
    public static int number(Map<String, Object> request, String field) {
        Object value = request.get(field);
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString());
    }

    private Object checkVersion(Map<String, Object> request) {
        int latest = latestVersion;
        if (number(request, "versionCode") < latest) {
            Map<String, Object> data = new HashMap<>();
            data.put("apkUrl", baseUrl() + "/apk/iapp-" + latest + ".apk");
            return result("00000", "发现新版本 " + latest + "，是否立即更新？", data);
        }
        return result("00001", "当前已是最新版本", null);
    }

    /** The kuplay withdrawal order server: takes an order with an account, a known pay type and a positive amount. */
    private Object withdrawOrder(Map<String, Object> request) {
        String account = String.valueOf(request.getOrDefault("orderno", "")).trim();
        String type = String.valueOf(request.get("type"));
        int amount;
        try {
            amount = Integer.parseInt(String.valueOf(request.get("amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        boolean ok = !account.isEmpty() && (type.equals("alipay") || type.equals("weixin")) && amount > 0;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("responseCode", ok ? "success" : "fail");
        if (ok) {
            orders.add(type + ":" + account + ":" + amount);
        }
        return reply;
    }
}
