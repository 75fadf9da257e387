// Stand-in for the Syncbak GraphQL server (not reachable here): a small HTTP server on 127.0.0.1
// that checks the app's two signed tokens and answers the two operations the app sends, the ad
// context mutation and the live channel query, from a schedule it is given.
package syncbak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncbakServer {
  private static final Pattern OPERATION =
      Pattern.compile("(updateLiveChannelAdContext|liveChannel)\\s*\\(([^)]*)\\)");
  private static final Pattern ARGUMENT = Pattern.compile("(\\w+)\\s*:\\s*(?:\"([^\"]*)\"|(\\w+))");

  private final String apiKey;
  private final Key key;
  private final HttpServer server;
  private final Map<String, List<JSONObject>> schedules = new ConcurrentHashMap<>();
  /** The arguments of each ad context mutation accepted, in order. */
  public final List<Map<String, String>> adContexts = new CopyOnWriteArrayList<>();
  /** Why each request with a bad token was refused, in order. */
  public final List<String> refused = new CopyOnWriteArrayList<>();
  /** The channel id of each live channel query answered, in order. */
  public final List<String> liveChannelQueries = new CopyOnWriteArrayList<>();

  public SyncbakServer(String apiKey, String secret) throws IOException {
    this.apiKey = apiKey;
    key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/graphql", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
  }

  /** Adds a programme to a channel's schedule; the times are ISO date-times with an offset. */
  public void addProgramme(String channelId, String title, String startTime, String endTime) {
    try {
      schedules.computeIfAbsent(channelId, id -> new CopyOnWriteArrayList<>()).add(new JSONObject()
          .put("title", title).put("startTime", startTime).put("endTime", endTime));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    int status = 200;
    JSONObject reply;
    try {
      verify(exchange.getRequestHeaders().getFirst("api-token"), null);
      verify(exchange.getRequestHeaders().getFirst("query-signature-token"), md5Hex(body));
      reply = answer(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("query"));
    } catch (JwtException | IllegalArgumentException e) {
      status = 401;
      refused.add(e.getMessage());
      reply = errors("Unauthorized: " + e.getMessage());
    } catch (JSONException e) {
      status = 400;
      reply = errors("Bad request: " + e.getMessage());
    }
    byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }

  /** Checks the signature, the expiry and the key id, and the body's hash where one is given. */
  private void verify(String token, String hash) {
    Jws<Claims> jws = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token);
    if (!apiKey.equals(jws.getHeader().getKeyId())) {
      throw new JwtException("unknown kid " + jws.getHeader().getKeyId());
    }
    if (hash != null && !hash.equals(jws.getBody().get("hash"))) {
      throw new JwtException("hash does not match the body");
    }
  }

  private JSONObject answer(String query) throws JSONException {
    Matcher operation = OPERATION.matcher(query);
    if (!operation.find()) {
      return errors("Unknown operation");
    }
    Map<String, String> arguments = new LinkedHashMap<>();
    Matcher argument = ARGUMENT.matcher(operation.group(2));
    while (argument.find()) {
      arguments.put(argument.group(1), argument.group(2) != null ? argument.group(2) : argument.group(3));
    }
    if (operation.group(1).equals("updateLiveChannelAdContext")) {
      adContexts.add(arguments);
      return new JSONObject().put("data", new JSONObject().put("updateLiveChannelAdContext",
          new JSONObject().put("code", 200).put("success", true).put("message", "Ad context updated")));
    }
    String id = arguments.get("id");
    List<JSONObject> programmes = schedules.get(id);
    if (programmes == null) {
      return errors("Live channel " + id + " not found");
    }
    liveChannelQueries.add(id);
    Instant now = Instant.now();
    JSONObject onNow = null;
    JSONObject onNext = null;
    for (JSONObject programme : programmes) {
      Instant start = time(programme, "startTime");
      if (!start.isAfter(now) && now.isBefore(time(programme, "endTime"))) {
        onNow = programme;
      } else if (start.isAfter(now) && (onNext == null || start.isBefore(time(onNext, "startTime")))) {
        onNext = programme;
      }
    }
    return new JSONObject().put("data", new JSONObject().put("liveChannel",
        new JSONObject().put("id", id).put("onNow", onNow).put("onNext", onNext)));
  }

  private static Instant time(JSONObject programme, String name) {
    return OffsetDateTime.parse(programme.optString(name)).toInstant();
  }

  private static JSONObject errors(String message) {
    try {
      return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String md5Hex(byte[] body) {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
