/*
 * Parses each request body as form fields or JSON and routes it by path. A Refusal becomes its own
 * status and body, and any other runtime exception becomes 400 with a message. Codes, request keys
 * and refresh tokens are removed from memory when they are used.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the IoT cloud server, which can't be had here. It serves, on a free loopback port,
 * every endpoint that the library calls, keeping users, tokens, codes, configs and entities in
 * memory. What the real server hands out by browser or e-mail (codes, request keys, a session made
 * elsewhere) it gives through the public methods below.
 */
public class CloudServerStandIn {
    private final HttpServer server;
    private final String appKey;
    private final String appKeySecret;
    /** The key that the token service asks of RefreshTokenRequest. */
    public final String authApiKey = UUID.randomUUID().toString();

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> requestKeys = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> entities = new LinkedHashMap<>();

    /** Answers the request with code and body. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, JSONObject body) {
            super(body.toString());
            this.code = code;
        }
    }

    public CloudServerStandIn(String appKey, String appKeySecret) throws IOException {
        this.appKey = appKey;
        this.appKeySecret = appKeySecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An authorization or login code for the user, as sent to a browser. */
    public String code(String email) {
        return put(codes, email);
    }

    /** A verify or reset request key e-mailed to the user and not used yet. */
    public String requestKey(String email) {
        return requestKeys.entrySet().stream().filter(e -> e.getValue().equals(email)).findFirst()
                .map(Map.Entry::getKey).orElse(null);
    }

    /** A session made elsewhere: the user's id, tokens and the auth API key. */
    public JSONObject session(String email) {
        return tokens(email).put("userId", users.get(email).getString("userId")).put("authApiKey", authApiKey);
    }

    public void putConfig(String key, JSONObject config) {
        configs.put(key, config);
    }

    /** Every access token given so far is refused from now on with 401 {"statusCode":401}. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : text.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) body.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            } else if (!text.isBlank()) {
                body = new JSONObject(text);
            }
            answer = route(exchange, exchange.getRequestURI().getPath().substring(1), body).toString();
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = refusal.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            answer = new JSONObject().put("message", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange, String path, JSONObject body) {
        if (path.equals("cloudconfig/get")) {
            JSONObject config = configs.get(body.getString("key"));
            if (config == null) throw new Refusal(404, message("no config for " + body.getString("key")));
            return new JSONObject().put("config", config);
        }
        if (path.equals("token/refresh")) {
            if (!("key=" + authApiKey).equals(exchange.getRequestURI().getQuery())) throw new Refusal(403, message("wrong auth api key"));
            JSONObject tokens = tokens(take(refreshTokens, body.getString("refresh_token")));
            return new JSONObject().put("id_token", tokens.get("access_token")).put("refresh_token", tokens.get("refresh_token"));
        }
        if (path.startsWith("api/")) return api(exchange.getRequestMethod(), path.substring(4).split("/"), user(exchange).getString("userId"), body);
        if (!appKey.equals(header(exchange, "x-appkey")) || !appKeySecret.equals(header(exchange, "x-appsecret"))) {
            throw new Refusal(403, message("wrong app key"));
        }
        switch (path) {
            case "authen/signup": {
                String email = body.getString("email");
                if (users.containsKey(email)) throw new Refusal(409, message("e-mail already signed up"));
                users.put(email, new JSONObject(body.toMap()).put("userId", UUID.randomUUID().toString()));
                put(requestKeys, email);
                return new JSONObject().put("success", true);
            }
            case "authen/login": {
                JSONObject user = users.get(body.getString("email"));
                if (user == null || !user.getString("password").equals(body.getString("password"))) {
                    throw new Refusal(400, message("wrong e-mail or password"));
                }
                return tokens(user.getString("email"));
            }
            case "authen/sendemail_reset":
                if (!users.containsKey(body.getString("email"))) throw new Refusal(404, message("unknown e-mail"));
                put(requestKeys, body.getString("email"));
                return new JSONObject().put("success", true);
            case "authen/verify": {
                String email = take(requestKeys, body.getString("requestKey"));
                users.get(email).put("password", body.getString("password")).put("verified", true);
                return tokens(email);
            }
            case "authen/exchangetoken":
                return tokens(body.getString("grant_type").equals("authorization_code")
                        ? take(codes, body.getString("code")) : take(refreshTokens, body.getString("refresh_token")));
            case "appsdk/get/baseinfo":
                return new JSONObject().put("apiEndpoints", new JSONArray().put(new JSONObject().put("url", baseUrl() + "api/")));
            case "appsdk/get/appinfo":
                return new JSONObject().put("appKey", appKey).put("userEmail", user(exchange).getString("email"));
            case "user/extrainfo": {
                JSONObject user = user(exchange);
                return new JSONObject().put("userId", user.get("userId")).put("email", user.get("email")).put("name", user.opt("name"));
            }
        }
        throw new Refusal(404, message("no endpoint " + path));
    }

    /** entities/{type}: GET lists, POST adds; entities/{type}/{id}: GET, PATCH, DELETE; devices: POST adds. */
    private synchronized Object api(String method, String[] path, String userId, JSONObject body) {
        if (path[0].equals("devices") && method.equals("POST")) {
            return add(userId, body.put("device", true));
        }
        if (!path[0].equals("entities") || path.length < 2) throw new Refusal(404, message("no api path"));
        String prefix = userId + "/" + path[1] + "/";
        if (path.length == 2 && method.equals("GET")) {
            JSONArray list = new JSONArray();
            entities.forEach((key, entity) -> {
                if (key.startsWith(prefix)) list.put(entity);
            });
            return list;
        }
        if (path.length == 2 && method.equals("POST")) return add(userId, body.put("type", Integer.parseInt(path[1])));
        JSONObject entity = entities.get(prefix + path[2]);
        if (entity == null) throw new Refusal(404, message("no entity " + path[2]));
        switch (method) {
            case "PATCH":
                for (String key : body.keySet()) entity.put(key, body.get(key));
                return entity.put("version", entity.getInt("version") + 1);
            case "DELETE":
                return entities.remove(prefix + path[2]);
            default:
                return entity;
        }
    }

    private JSONObject add(String userId, JSONObject entity) {
        entities.put(userId + "/" + entity.get("type") + "/" + entity.getString("id"), entity.put("version", 1));
        return entity;
    }

    private JSONObject user(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        String email = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (email == null) throw new Refusal(401, new JSONObject().put("statusCode", 401));
        return users.get(email);
    }

    private JSONObject tokens(String email) {
        return new JSONObject().put("access_token", put(accessTokens, email)).put("refresh_token", put(refreshTokens, email))
                .put("token_type", "Bearer").put("expires_in", 3600);
    }

    private static String put(Map<String, String> keys, String email) {
        String key = UUID.randomUUID().toString();
        keys.put(key, email);
        return key;
    }

    /** A code, key or refresh token works once. */
    private static String take(Map<String, String> keys, String key) {
        String email = keys.remove(key);
        if (email == null) throw new Refusal(400, message("invalid or used key"));
        return email;
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static JSONObject message(String text) {
        return new JSONObject().put("message", text);
    }
}
