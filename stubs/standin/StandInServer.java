/*
 * Each request is read as JSON (POST only) plus its decoded query string, dispatched by path while
 * holding the class lock, so the shared maps change one request at a time, and answered with the
 * reply's "_status" (200 if absent) taken out and used as the HTTP status; an exception while
 * handling becomes a 400. A token issued by register, reset or login is what the family endpoint
 * later resolves back to a phone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's three servers (auth.example, www.sleep-health.example and
 * www.ringfeedback.example), one HTTPS server on 127.0.0.1:443 that the JVM reaches through the
 * hosts file and trust store the build sets up. It keeps everything in memory: accounts with
 * one-use codes and per-login tokens, family requests, device info, the health uploads and the
 * history built from them, and feedback by idempotency key. No model can be had, so the AI
 * endpoint answers from the request's own question and values.
 */
public final class StandInServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    private static final Map<String, String[]> ACCOUNTS = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final List<JSONObject> FAMILY_REQUESTS = new ArrayList<>();
    private static final Map<String, JSONObject> DEVICES = new HashMap<>();
    private static final Map<String, TreeMap<String, JSONObject>> HISTORY = new HashMap<>();
    private static final Map<String, JSONObject> FEEDBACK = new HashMap<>();

    private StandInServer() {
    }

    /** Starts once per process; a port already held by an earlier start in this JVM is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create();
        try {
            https.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandInServer::handle);
        https.start();
        server = https;
    }

    /** Takes the servers off the network (a run's offline spell); what they keep stays. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? readJson(exchange) : new JSONObject();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject reply;
            synchronized (StandInServer.class) {
                reply = route(exchange, path, body, query);
            }
            int status = reply.optInt("_status", 200);
            reply.remove("_status");
            send(exchange, status, reply);
        } catch (Exception e) {
            try {
                send(exchange, 400, new JSONObject().put("message", "请求格式错误"));
            } catch (Exception ignored) {
            }
        }
    }

    private static JSONObject route(HttpExchange exchange, String path, JSONObject body, Map<String, String> query) throws Exception {
        switch (path) {
            case "/api/auth/send-code":
                return sendCode(body);
            case "/api/auth/register":
                return register(body);
            case "/api/auth/reset-password":
                return resetPassword(body);
            case "/api/auth/login":
                return login(body);
            case "/api/family/request":
                return familyRequest(body);
            case "/api/user/device":
                DEVICES.put(body.optString("phone") + "|" + body.optString("deviceName"), body);
                return data(new JSONObject().put("ok", true));
            case "/api/user/health-upload":
                return healthUpload(body);
            case "/api/user/health-history":
                return healthHistory(query);
            case "/api/ai/consult":
                return data(new JSONObject().put("answer", AiAnswer.answer(body)));
            case "/api/feedback":
                String key = exchange.getRequestHeaders().getFirst("X-Idempotency-Key");
                if (key == null || key.isEmpty()) key = body.optString("id");
                if (key.isEmpty() || body.optString("content").trim().isEmpty()) return refuse(400, "反馈内容为空");
                FEEDBACK.putIfAbsent(key, body);
                return new JSONObject().put("ok", true);
            default:
                return refuse(404, "接口不存在");
        }
    }

    private static JSONObject sendCode(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        String scene = body.optString("scene");
        if (!phone.matches("1\\d{10}")) return refuse(400, "请输入正确手机号");
        if (!"register".equals(scene) && !"reset".equals(scene)) return refuse(400, "验证码用途错误");
        String code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        CODES.put(phone + "|" + scene, code);
        return data(new JSONObject().put("mockCode", code));
    }

    private static JSONObject register(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        if (ACCOUNTS.containsKey(phone)) return refuse(409, "该手机号已注册");
        if (!takeCode(phone, "register", body.optString("code"))) return refuse(400, "验证码错误或已失效");
        ACCOUNTS.put(phone, hash(body.optString("password"), null));
        return data(new JSONObject().put("token", newToken(phone)));
    }

    private static JSONObject resetPassword(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        if (!ACCOUNTS.containsKey(phone)) return refuse(404, "账号不存在");
        if (!takeCode(phone, "reset", body.optString("code"))) return refuse(400, "验证码错误或已失效");
        ACCOUNTS.put(phone, hash(body.optString("password"), null));
        return data(new JSONObject().put("token", newToken(phone)));
    }

    private static JSONObject login(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        String[] account = ACCOUNTS.get(phone);
        if (account == null || !account[1].equals(hash(body.optString("password"), account[0])[1])) {
            return refuse(400, "手机号或密码错误");
        }
        return data(new JSONObject().put("token", newToken(phone)));
    }

    private static JSONObject familyRequest(JSONObject body) throws Exception {
        String from = TOKENS.get(body.optString("token"));
        String target = body.optString("target");
        if (from == null) return refuse(403, "请先登录");
        if (!target.matches("1\\d{10}")) return refuse(400, "请输入正确手机号");
        FAMILY_REQUESTS.add(new JSONObject().put("from", from).put("target", target).put("at", now()));
        return data(new JSONObject().put("ok", true));
    }

    /** Merges one day's uploaded metrics into that phone and ring's history. */
    private static JSONObject healthUpload(JSONObject body) throws Exception {
        String date = body.optString("date");
        JSONObject metrics = body.optJSONObject("metrics");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || metrics == null) return refuse(400, "上传数据不完整");
        TreeMap<String, JSONObject> days = HISTORY.computeIfAbsent(
                body.optString("phone") + "|" + body.optString("deviceName"), k -> new TreeMap<>());
        JSONObject day = days.computeIfAbsent(date, k -> new JSONObject());
        JSONObject merged = day.optJSONObject("metrics") == null ? new JSONObject() : day.optJSONObject("metrics");
        for (Iterator<String> keys = metrics.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, metrics.get(key));
        }
        String recordedAt = body.optString("recordedAt");
        if (recordedAt.compareTo(day.optString("latestRecordedAt")) > 0) day.put("latestRecordedAt", recordedAt);
        day.put("date", date).put("metrics", merged).put("updatedAt", now());
        return data(new JSONObject().put("ok", true));
    }

    /** The newest `days` days uploaded for that phone and ring, newest first. */
    private static JSONObject healthHistory(Map<String, String> query) throws Exception {
        TreeMap<String, JSONObject> days = HISTORY.get(query.get("phone") + "|" + query.get("deviceName"));
        int limit = 30;
        try {
            limit = Integer.parseInt(query.getOrDefault("days", "30"));
        } catch (NumberFormatException ignored) {
        }
        JSONArray list = new JSONArray();
        if (days != null) {
            for (String date : days.descendingKeySet()) {
                if (list.length() >= limit) break;
                list.put(days.get(date));
            }
        }
        return data(new JSONObject().put("list", list));
    }

    private static boolean takeCode(String phone, String scene, String code) {
        String expected = CODES.get(phone + "|" + scene);
        if (expected == null || !expected.equals(code)) return false;
        CODES.remove(phone + "|" + scene);
        return true;
    }

    private static String newToken(String phone) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        TOKENS.put(token, phone);
        return token;
    }

    /** Returns {salt, sha256(salt + password)}; a null salt makes a new one. */
    private static String[] hash(String password, String salt) throws Exception {
        if (salt == null) {
            byte[] bytes = new byte[12];
            RANDOM.nextBytes(bytes);
            salt = Base64.getEncoder().encodeToString(bytes);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
        return new String[]{salt, Base64.getEncoder().encodeToString(digest)};
    }

    private static JSONObject data(JSONObject data) throws Exception {
        return new JSONObject().put("data", data);
    }

    private static JSONObject refuse(int status, String message) throws Exception {
        return new JSONObject().put("_status", status).put("message", message);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws Exception {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** What the server has kept, for a run to look at. */
    public static synchronized Map<String, Object> kept() {
        Map<String, Object> kept = new HashMap<>();
        kept.put("feedback", Collections.unmodifiableMap(new HashMap<>(FEEDBACK)));
        kept.put("familyRequests", new ArrayList<>(FAMILY_REQUESTS));
        kept.put("devices", new HashMap<>(DEVICES));
        return kept;
    }
}
