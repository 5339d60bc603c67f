// Stand-in for the game platform server (api.platform.example) that the plugin calls: a small HTTP
// server on 127.0.0.1 that keeps what it is sent and answers from it.
// - GET /v2/create_token issues a new token for the guest in its json (one player per application
//   and device id; an empty device id is refused); POST /identity/tokeninfo answers a token it
//   issued with that player's JSON when the state names the same guest, else HTTP 401.
// - Google and Facebook id tokens (state platform GOOGLE or FACEBOOK) can't be checked against
//   those services here, so it keeps one player per distinct non-empty token of that platform,
//   created at first sight.
// - /player/update sets the player's user_id; the item calls change the player's item counts and
//   answer {"player": ...}; /v2/query keeps the claims of JWTs signed (HS512) with the password
//   given to start(), others get 401; invoice, consume and purchase answer "status" SUCCESS only
//   for an open invoice, then its consume, then its purchase.
package gameserver;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CONFLICT;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    private final String password;
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<Long, JSONObject> players = new HashMap<>();
    private final Map<String, Long> playerIds = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<JSONObject> invoices = new ArrayList<>();
    private final Map<String, JSONObject> consumed = new HashMap<>();
    private final List<Claims> events = new ArrayList<>();

    private GameServer(String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port; password is the HS512 key /v2/query checks. */
    public static GameServer start(String password) throws IOException {
        return new GameServer(password);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Bodies received at a path, oldest first (the query string for create_token). */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** The kept player, or null. */
    public synchronized JSONObject player(long pid) {
        return players.get(pid);
    }

    /** Claims of the JWTs /v2/query accepted, oldest first. */
    public synchronized List<Claims> events() {
        return new ArrayList<>(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.computeIfAbsent(path, key -> new ArrayList<>()).add(body);
        int status = HTTP_OK;
        String answer;
        try {
            switch (path) {
                case "/v2/create_token": answer = createToken(body); break;
                case "/identity/tokeninfo": answer = tokenInfo(new JSONObject(body)); break;
                case "/player/update": answer = playerOf(new JSONObject(body)).put("user_id", new JSONObject(body).getLong("user_id")).toString(); break;
                case "/v2/PlayerItemAdd": answer = changeItem(new JSONObject(body), 1); break;
                case "/v1/PlayerItemUse": answer = changeItem(new JSONObject(body), -1); break;
                case "/v1/ReportDeviceInfo": answer = new JSONObject(body).toString(); break;
                case "/v2/query": answer = query(body); break;
                case "/v2/invoice": answer = invoice(new JSONObject(body)); break;
                case "/v2/consume": answer = consume(new JSONObject(body)); break;
                case "/v2/purchase": answer = purchase(new JSONObject(body)); break;
                default: throw new HttpError(HTTP_NOT_FOUND, "no such endpoint " + path);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = HTTP_BAD_REQUEST;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String createToken(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        JSONObject guest = new JSONObject(params.get("json"));
        String device = guest.getString("device_unique_identifier");
        if (!"guestlogin".equals(params.get("sub")) || !"GUEST".equals(guest.getString("platform")) || device.isEmpty()) {
            throw new HttpError(HTTP_BAD_REQUEST, "not a guest with a device id: " + query);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, playerFor("GUEST:" + guest.getString("application_id") + ":" + device, guest).getLong("pid"));
        return token;
    }

    private String tokenInfo(JSONObject request) throws Exception {
        String token = request.getString("id_token");
        JSONObject state = new JSONObject(new String(Base64.getDecoder().decode(request.getString("state")), StandardCharsets.UTF_8));
        String platform = state.getString("platform");
        if (("GOOGLE".equals(platform) || "FACEBOOK".equals(platform)) && !token.isEmpty()) {
            return playerFor(platform + ":" + token, state).toString();
        }
        JSONObject player = tokens.containsKey(token) ? players.get(tokens.get(token)) : null;
        if (player == null || !"GUEST".equals(platform) || !player.getString("device_unique_identifier").equals(state.getString("device_unique_identifier"))
                || !player.getString("application_id").equals(state.getString("application_id"))) {
            throw new HttpError(HTTP_UNAUTHORIZED, "unknown token or state " + request);
        }
        return player.toString();
    }

    /** The player kept under key, made from the sender's identity at first sight. */
    private JSONObject playerFor(String key, JSONObject identity) throws JSONException {
        if (!playerIds.containsKey(key)) {
            long pid = players.size() + 1;
            players.put(pid, new JSONObject().put("pid", pid).put("user_id", 0).put("platform", identity.getString("platform"))
                    .put("application_id", identity.getString("application_id"))
                    .put("device_unique_identifier", identity.optString("device_unique_identifier")).put("items", new JSONObject()));
            playerIds.put(key, pid);
        }
        return players.get(playerIds.get(key));
    }

    /** The player the request's pid names. */
    private JSONObject playerOf(JSONObject request) throws Exception {
        JSONObject player = players.get(request.getLong("pid"));
        if (player == null) {
            throw new HttpError(HTTP_NOT_FOUND, "unknown player " + request);
        }
        return player;
    }

    private String changeItem(JSONObject request, int sign) throws Exception {
        JSONObject player = playerOf(request);
        if (player.getLong("user_id") != request.getLong("user_id")) {
            throw new HttpError(HTTP_FORBIDDEN, "user_id does not match player " + player);
        }
        JSONObject items = player.getJSONObject("items");
        String item = request.getString("item");
        long count = items.optLong(item) + sign * request.getLong("count");
        if (request.getLong("count") <= 0 || count < 0) {
            throw new HttpError(HTTP_CONFLICT, "cannot change " + item + " by " + sign * request.getLong("count") + " in " + items);
        }
        items.put(item, count);
        return new JSONObject().put("player", player).toString();
    }

    private String query(String jwt) throws HttpError {
        try {
            events.add(Jwts.parser().setSigningKey(password.getBytes(StandardCharsets.UTF_8)).parseClaimsJws(jwt).getBody());
        } catch (Exception e) {
            throw new HttpError(HTTP_UNAUTHORIZED, "bad token: " + e.getMessage());
        }
        return new JSONObject(events.get(events.size() - 1)).toString();
    }

    private String invoice(JSONObject request) throws Exception {
        playerOf(request);
        if (request.optString("product_id").isEmpty()) {
            return status(request, "NO_PRODUCT");
        }
        invoices.add(request);
        return status(request, "SUCCESS");
    }

    /** Closes the player's open invoice of the product with the purchase sent. */
    private String consume(JSONObject request) throws Exception {
        for (Iterator<JSONObject> it = invoices.iterator(); it.hasNext(); ) {
            JSONObject invoice = it.next();
            if (invoice.getLong("pid") == request.getLong("pid") && invoice.getString("product_id").equals(request.getString("product_id"))
                    && !request.optString("purchase_token").isEmpty() && !consumed.containsKey(request.getString("purchase_token"))) {
                it.remove();
                consumed.put(request.getString("purchase_token"), request);
                return status(request, "SUCCESS");
            }
        }
        return status(request, "NO_INVOICE");
    }

    private String purchase(JSONObject request) throws Exception {
        JSONObject consume = consumed.get(request.optString("purchase_token"));
        if (consume == null || consume.has("purchased") || !consume.getString("product_id").equals(request.getString("product_id"))
                || !consume.getString("order_id").equals(request.getString("order_id")) || consume.getLong("pid") != request.getLong("pid")) {
            return status(request, "NO_CONSUME");
        }
        consume.put("purchased", true);
        return status(request, "SUCCESS");
    }

    private static String status(JSONObject request, String status) throws JSONException {
        return new JSONObject(request.toString()).put("status", status).toString();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
