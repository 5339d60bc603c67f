// Stand-in for the SDK backend of the GIF recording and sharing library (co.garlador.garlador): a
// small HTTP server on 127.0.0.1 that keeps what the library sends and answers from it.
// - Every request must be signed with the API key given to start() (Authorization: Signature
//   keyId=..,identity=..,timestamp=..,signature=hex HMAC-SHA256 with the key secret of
//   METHOD\npath?query\ntimestamp\nidentity\nhex SHA-256 of the body, empty for GET and media
//   bodies); others get 401.
// - POST /events keeps the events and answers the sync: the identity's user id (8 characters,
//   given at first sight) as "referralCode" and the notifications waiting for it (unless
//   includeNotifications=false). A session-started event that carries a kept share's referral
//   code (eventData.referralCode, or "_m" in its uri) queues a SENT_SHARE_OPENED for the share's
//   sender and a RECEIVED_SHARE_OPENED for the opener.
// - POST /shares keeps the share under its referral code (the sender's user id, then the share's
//   suffix) and answers {"data":{"id":code}}; GET /shares?referralCode=..&.. answers the kept ones.
// - POST /gifs?shareId=..&mediaId=.. keeps the media bytes and type; POST /issues keeps the debug data.
// - GET /apps/<appId>/share-behaviors/android answers {"behaviors":[...]} as a test set them (none
//   by default), cacheable for the max-age set with them.
package sdkbackend;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkBackend {
    private static final List<String> MEDIA_TYPES = Arrays.asList("image/gif", "image/png", "video/mp4", "text/plain");

    /** One uploaded medium. */
    public static class Media {
        public final String shareId;
        public final String type;
        public final byte[] bytes;

        Media(String shareId, String type, byte[] bytes) {
            this.shareId = shareId;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final String appId;
    private final String keyId;
    private final String keySecret;
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, String> senders = new HashMap<>();
    private final List<Media> media = new ArrayList<>();
    private final List<JsonElement> issues = new ArrayList<>();
    private final Map<String, String> userIds = new LinkedHashMap<>();
    private final Map<String, String> firstSessions = new HashMap<>();
    private final Map<String, JsonArray> notifications = new HashMap<>();
    private JsonArray behaviors = new JsonArray();
    private int behaviorsMaxAge;

    private SdkBackend(String key) throws IOException {
        String[] parts = key.split(":", -1);
        appId = parts[0];
        keyId = parts[1];
        keySecret = parts[2];
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port; key is the "<appId>:<keyId>:<keySecret>" given to Garlador.start. */
    public static SdkBackend start(String key) throws IOException {
        return new SdkBackend(key);
    }

    /** The URL to put in the system property garlador.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Events received with this name (e.g. "session-started"), as sent, oldest first. */
    public synchronized List<JsonObject> events(String name) {
        List<JsonObject> named = new ArrayList<>();
        for (JsonObject event : events) {
            if (name.equals(string(event, "event"))) {
                named.add(event);
            }
        }
        return named;
    }

    /** Kept shares, oldest first, with their referral codes as the backend completed them. */
    public synchronized List<JsonObject> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized List<Media> media() {
        return new ArrayList<>(media);
    }

    /** Debug data received at /issues. */
    public synchronized List<JsonElement> issues() {
        return new ArrayList<>(issues);
    }

    /** Identity (as the library signs it) to the user id given to it. */
    public synchronized Map<String, String> userIds() {
        return new LinkedHashMap<>(userIds);
    }

    /** Waits until condition holds, rechecking after each request; false after timeoutMillis. */
    public synchronized boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMillis * 1000000;
        while (!condition.getAsBoolean()) {
            long left = (deadline - System.nanoTime()) / 1000000;
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** behaviorsJson: the "behaviors" array, e.g. [{"strategy":"link-gif","behaviors":{"com.example/.Main":2}}]. */
    public synchronized void setShareBehaviors(String behaviorsJson, int maxAgeSeconds) {
        behaviors = JsonParser.parseString(behaviorsJson).getAsJsonArray();
        behaviorsMaxAge = maxAgeSeconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? null : type.split(";")[0].trim();
        int code = HTTP_OK;
        JsonObject answer = new JsonObject();
        synchronized (this) {
            String identity = signedIdentity(exchange.getRequestHeaders().getFirst("Authorization"), method,
                path + (query == null ? "" : "?" + query), method.equals("GET") || MEDIA_TYPES.contains(type) ? null : body);
            try {
                if (identity == null) {
                    code = HTTP_UNAUTHORIZED;
                    System.err.println("SdkBackend: refused " + method + " " + path + ": bad signature");
                } else if (method.equals("POST") && path.equals("/events")) {
                    answer = sync(identity, JsonParser.parseString(text(body)).getAsJsonObject(), !"false".equals(first(query, "includeNotifications")));
                } else if (method.equals("POST") && path.equals("/shares")) {
                    answer = keepShare(identity, JsonParser.parseString(text(body)).getAsJsonObject().getAsJsonObject("data"));
                } else if (method.equals("GET") && path.equals("/shares")) {
                    JsonArray found = new JsonArray();
                    for (String referralCode : params(query, "referralCode")) {
                        if (shares.containsKey(referralCode)) {
                            found.add(shares.get(referralCode));
                        }
                    }
                    answer.add("data", found);
                } else if (method.equals("POST") && path.equals("/gifs")) {
                    media.add(new Media(first(query, "shareId"), type, body));
                } else if (method.equals("POST") && path.equals("/issues")) {
                    issues.add(JsonParser.parseString(text(body)));
                } else if (method.equals("GET") && path.equals("/apps/" + appId + "/share-behaviors/android")) {
                    answer.add("behaviors", behaviors);
                    exchange.getResponseHeaders().set("Cache-Control", "max-age=" + behaviorsMaxAge);
                } else {
                    code = HTTP_NOT_FOUND;
                }
            } catch (RuntimeException e) {
                code = HTTP_BAD_REQUEST;
                System.err.println("SdkBackend: refused " + method + " " + path + ": " + e);
            }
            notifyAll();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonObject sync(String identity, JsonObject request, boolean includeNotifications) {
        for (JsonElement element : request.getAsJsonArray("data")) {
            JsonObject event = element.getAsJsonObject();
            events.add(event);
            if ("session-started".equals(string(event, "event"))) {
                sessionStarted(identity, event);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("referralCode", userId(identity));
        if (includeNotifications) {
            JsonArray waiting = notifications.remove(identity);
            answer.add("notificationEvents", waiting == null ? new JsonArray() : waiting);
        }
        return answer;
    }

    private void sessionStarted(String identity, JsonObject event) {
        JsonObject data = event.getAsJsonObject("eventData");
        String sessionId = string(data, "sessionId");
        firstSessions.putIfAbsent(identity, sessionId);
        String referralCode = string(data, "referralCode");
        String uri = string(data, "uri");
        if (referralCode == null && uri != null && uri.contains("?")) {
            referralCode = first(uri.substring(uri.indexOf('?') + 1), "_m");
        }
        JsonObject share = referralCode == null ? null : shares.get(referralCode);
        if (share == null) {
            return;
        }
        boolean firstSession = Objects.equals(sessionId, firstSessions.get(identity));
        String sender = senders.get(referralCode);
        queueNotification(sender, "SENT_SHARE_OPENED", share, firstSession, string(event, "localTime"), "receiverUserId", userId(identity));
        queueNotification(identity, "RECEIVED_SHARE_OPENED", share, firstSession, string(event, "localTime"), "senderUserId", userId(sender));
    }

    private void queueNotification(String identity, String type, JsonObject share, boolean firstSession, String createdAt, String userKey, String userId) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("share", share);
        event.addProperty("isFirstSession", firstSession);
        event.addProperty("createdAt", createdAt);
        event.addProperty(userKey, userId);
        notifications.computeIfAbsent(identity, k -> new JsonArray()).add(event);
    }

    private JsonObject keepShare(String identity, JsonObject share) {
        JsonObject referralCode = share.getAsJsonObject("referralCode");
        if (string(referralCode, "userId") == null) {
            referralCode.addProperty("userId", userId(identity));
        }
        String id = string(referralCode, "userId") + string(referralCode, "suffix");
        shares.put(id, share);
        senders.put(id, identity);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private String userId(String identity) {
        return userIds.computeIfAbsent(identity, k -> String.format("u%07d", userIds.size() + 1));
    }

    /** The identity of a request signed with the key, else null; body null counts as empty. */
    private String signedIdentity(String authorization, String method, String target, byte[] body) {
        if (authorization == null || !authorization.startsWith("Signature ")) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : authorization.substring("Signature ".length()).split(",")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try {
            String bodyHash = body == null ? "" : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            String signed = method + "\n" + target + "\n" + fields.get("timestamp") + "\n" + fields.get("identity") + "\n" + bodyHash;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return keyId.equals(fields.get("keyId")) && signature.equals(fields.get("signature")) ? fields.get("identity") : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> params(String query, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                values.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String first(String query, String name) {
        List<String> values = params(query, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
