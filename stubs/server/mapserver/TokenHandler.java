// Stands in for the map server: its token service and the secured services folder, with the users in data/token.json.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers {@code /arcgis/rest/info} (where the token service is), {@code /arcgis/tokens/} (a
 * token as bare text for a known user and password, or the reason as text) and the folder
 * {@code /arcgis/rest/services/Secure/}: without a token it answers error 499, with a token it
 * did not issue (or issued to another client, or expired) error 498, and with a good token it
 * relays the request to the same service outside the folder.
 */
public final class TokenHandler implements HttpHandler {

  /** A token issued: the client it was issued to and when it expires. */
  static final class Issued {
    final String client;
    final long expires;

    Issued(String client, long expires) {
      this.client = client;
      this.expires = expires;
    }
  }

  private final Map<String, Issued> tokens = new ConcurrentHashMap<String, Issued>();
  private final AtomicLong issuedCount = new AtomicLong();

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> p = MapServer.params(ex);
    if (path.startsWith("/arcgis/rest/info")) {
      ObjectNode info = LocatorHandler.JSON.createObjectNode();
      info.put("currentVersion", 10.1);
      ObjectNode auth = info.putObject("authInfo");
      auth.put("isTokenBasedSecurity", true);
      auth.put("tokenServicesUrl", MapServer.base() + "/arcgis/tokens/");
      auth.put("shortLivedTokenValidity", MapServer.data("token.json").get("expirationMinutes").getIntValue());
      MapServer.sendJson(ex, info.toString());
    } else if (path.startsWith("/arcgis/tokens")) {
      MapServer.send(ex, 200, "text/plain;charset=utf-8", issue(p).getBytes(StandardCharsets.UTF_8));
    } else {
      secured(ex, path, p);
    }
  }

  /** A new token for a known user, or why there is none (text with spaces). */
  private String issue(Map<String, String> p) {
    String request = p.get("request");
    if (request != null && !request.equalsIgnoreCase("gettoken"))
      return "Unable to generate token. Unknown request " + request + ".";
    JsonNode data = MapServer.data("token.json");
    for (JsonNode user : data.get("users")) {
      if (user.get("username").getTextValue().equals(p.get("username"))
          && user.get("password").getTextValue().equals(p.get("password"))) {
        String client = p.get("clientid") == null ? "" : p.get("clientid");
        String token = digest(p.get("username") + "|" + client + "|" + issuedCount.incrementAndGet());
        long minutes = data.get("expirationMinutes").getLongValue();
        if (p.containsKey("expiration"))
          minutes = Math.min(minutes, Long.parseLong(p.get("expiration")));
        tokens.put(token, new Issued(client, System.currentTimeMillis() + minutes * 60000));
        return token;
      }
    }
    return "Unable to generate token. Invalid username or password.";
  }

  private void secured(HttpExchange ex, String path, Map<String, String> p) throws IOException {
    String token = p.get("token");
    if (token == null || token.isEmpty()) {
      MapServer.sendJson(ex, LocatorHandler.error(499, "Token Required"));
      return;
    }
    Issued issued = tokens.get(token);
    String referer = ex.getRequestHeaders().getFirst("Referer");
    if (issued == null || issued.expires < System.currentTimeMillis()
        || (issued.client.startsWith("ref.") && !issued.client.substring(4).equals(referer))) {
      MapServer.sendJson(ex, LocatorHandler.error(498, "Invalid Token"));
      return;
    }
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> e : p.entrySet())
      if (!e.getKey().equals("token"))
        query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
    URL target = new URL(MapServer.base() + path.replaceFirst("/Secure/", "/"));
    HttpURLConnection c = (HttpURLConnection) target.openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(query.toString().getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
      if (in != null)
        in.transferTo(body);
    }
    String type = c.getContentType();
    MapServer.send(ex, status, type == null ? "text/plain" : type, body.toByteArray());
  }

  private static String digest(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      return hex.substring(0, 40);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
