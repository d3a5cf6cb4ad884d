/*
 * Serves the client routes and the bobblify routes from one loopback HttpServer, and both handlers
 * share the token, registration and bobble stores under the instance lock. A client first calls
 * users/generateAccessToken with the accepted client id, and only tokens issued that way pass the
 * Bearer check on bobblify. Each upload that decodes as an image is stored, and its index in the
 * list becomes its bobbles/N.png address, so the image is fetched back by that index. getConfig
 * sets enableSDK to true only when the clientId query parameter matches the accepted id.
 */
package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's servers, the client API under /v1/ and bobblification under /api/v1/, on
 * 127.0.0.1 at a free port. It accepts one client id and the access tokens that it issued. Turning
 * a face into a caricature is beyond any served package, so the bobble it serves back is the
 * uploaded face itself, with the chin point placed from the image's size.
 */
public class SdkServer {

  private static final String API_PATH = "/v1/";
  private static final String BOBBLIFY_PATH = "/api/v1/";

  private final HttpServer server;
  private final String clientId;
  private final Set<String> issuedTokens = new HashSet<>();
  private final Map<String, String> lastTokens = new HashMap<>();
  private final Map<String, JsonObject> registrations = new HashMap<>();
  private final List<byte[]> bobbles = new ArrayList<>();

  public SdkServer(String clientId) throws IOException {
    this.clientId = clientId;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(API_PATH, this::clientApi);
    server.createContext(BOBBLIFY_PATH, this::bobblification);
    server.start();
  }

  public String apiBaseUrl() {
    return url() + API_PATH;
  }

  public String bobblifyBaseUrl() {
    return url() + BOBBLIFY_PATH;
  }

  /** The access token last issued for the device, which Play Services would push to it. */
  public synchronized String lastTokenFor(String deviceId) {
    return lastTokens.get(deviceId);
  }

  /** The device's latest users/register body. */
  public synchronized JsonObject registrationOf(String deviceId) {
    return registrations.get(deviceId);
  }

  private String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void clientApi(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
    if (!path.matches("users/(getConfig|register|generateAccessToken)")) {
      send(exchange, 404, error("notFound"));
      return;
    }
    if (path.equals("users/getConfig")) {
      JsonObject config = new JsonObject();
      config.addProperty("bobbleType", 3);
      config.addProperty("useClientAuthentication", true);
      config.addProperty("enableSDK", clientId.equals(query(exchange).get("clientId")));
      send(exchange, 200, config);
      return;
    }
    JsonObject body = new JsonParser().parse(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    if (!body.has("clientId") || !clientId.equals(body.get("clientId").getAsString())) {
      send(exchange, 401, error("unAuthorized"));
      return;
    }
    String deviceId = body.has("deviceId") ? body.get("deviceId").getAsString() : null;
    JsonObject answer = new JsonObject();
    synchronized (this) {
      if (path.equals("users/register")) {
        registrations.put(deviceId, body);
        answer.addProperty("registered", true);
      } else {
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        lastTokens.put(deviceId, token);
        answer.addProperty("accessToken", token);
      }
    }
    send(exchange, 200, answer);
  }

  private void bobblification(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(BOBBLIFY_PATH.length());
    if (path.matches("bobbles/\\d+\\.png")) {
      int n = Integer.parseInt(path.substring("bobbles/".length(), path.length() - ".png".length()));
      byte[] bobble;
      synchronized (this) {
        bobble = n < bobbles.size() ? bobbles.get(n) : null;
      }
      if (bobble == null) {
        send(exchange, 404, error("notFound"));
      } else {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, bobble);
      }
      return;
    }
    if (!path.equals("bobblify")) {
      send(exchange, 404, error("notFound"));
      return;
    }
    byte[] image = part(exchange, "image");
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    synchronized (this) {
      if (authorization == null || !issuedTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
        send(exchange, 401, error("unAuthorized"));
        return;
      }
    }
    BufferedImage face = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
    if (face == null) {
      send(exchange, 400, error(image == null ? "imageMissing" : "invalidImage"));
      return;
    }
    int n;
    synchronized (this) {
      n = bobbles.size();
      bobbles.add(image);
    }
    JsonObject chin = new JsonObject();
    chin.addProperty("x", face.getWidth() / 2);
    chin.addProperty("y", face.getHeight() * 9 / 10);
    JsonObject answer = new JsonObject();
    answer.addProperty("bobble", bobblifyBaseUrl() + "bobbles/" + n + ".png");
    answer.add("chinXY", chin);
    send(exchange, 200, answer);
  }

  /** The content of the named part of a multipart/form-data body, or null. */
  private static byte[] part(HttpExchange exchange, String name) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType == null || !contentType.contains("boundary=")) {
      return null;
    }
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : body.split(Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
        return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      }
    }
    return null;
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static JsonObject error(String errorCode) {
    JsonObject error = new JsonObject();
    error.addProperty("errorCode", errorCode);
    return error;
  }

  private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
