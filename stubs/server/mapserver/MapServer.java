// Stands in for the map server (REST services, portal, Bing imagery) that the library talks to.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A small map server on 127.0.0.1, started once per JVM, that answers the requests of the library
 * from the data kept in {@code mapserver/data}.
 */
public final class MapServer {

  static final ObjectMapper MAPPER = new ObjectMapper();

  private static String base;

  private MapServer() {
  }

  /** Starts the server once and returns its base URL {@code http://127.0.0.1:<port>}. */
  public static synchronized String start() {
    if (base != null)
      return base;
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      register(server);
      server.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mapserver");
        t.setDaemon(true);
        return t;
      }));
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      return base;
    } catch (IOException e) {
      throw new IllegalStateException("map server did not start", e);
    }
  }

  /** Registers every handler on its context. */
  static void register(HttpServer server) {
    server.createContext("/arcgis/rest/services/", new ServicesHandler());
    server.createContext("/arcgis/rest/services/Locators/", new LocatorHandler());
    server.createContext("/arcgis/rest/services/GP/", new GeoprocessingHandler());
    TokenHandler token = new TokenHandler();
    server.createContext("/arcgis/rest/info", token);
    server.createContext("/arcgis/tokens/", token);
    server.createContext("/arcgis/rest/services/Secure/", token);
    server.createContext("/sharing/", new PortalHandler());
  }

  /** The base URL of the running server (starting it if need be). */
  public static String base() {
    return start();
  }

  /** The query string and url-encoded form body of a request, merged. */
  public static Map<String, String> params(HttpExchange ex) throws IOException {
    @SuppressWarnings("unchecked")
    Map<String, String> p = (Map<String, String>) ex.getAttribute("mapserver.params");
    if (p != null)
      return p;
    p = new LinkedHashMap<String, String>();
    decode(ex.getRequestURI().getRawQuery(), p);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded"))
      decode(new String(body(ex), StandardCharsets.UTF_8), p);
    ex.setAttribute("mapserver.params", p);
    return p;
  }

  /** The request body, read once. */
  static byte[] body(HttpExchange ex) throws IOException {
    byte[] b = (byte[]) ex.getAttribute("mapserver.body");
    if (b == null) {
      InputStream in = ex.getRequestBody();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      b = out.toByteArray();
      ex.setAttribute("mapserver.body", b);
    }
    return b;
  }

  private static void decode(String s, Map<String, String> p) {
    if (s == null || s.isEmpty())
      return;
    for (String pair : s.split("&")) {
      int i = pair.indexOf('=');
      String k = i < 0 ? pair : pair.substring(0, i);
      String v = i < 0 ? "" : pair.substring(i + 1);
      p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  /** Sends a whole answer. */
  public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    boolean head = "HEAD".equals(ex.getRequestMethod());
    ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      if (!head)
        out.write(body);
    }
  }

  /** Sends a JSON answer with status 200. */
  public static void sendJson(HttpExchange ex, String json) throws IOException {
    send(ex, 200, "text/plain;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
  }

  /** Parses the data resource {@code mapserver/data/<name>}. */
  public static JsonNode data(String name) {
    try (InputStream in = MapServer.class.getResourceAsStream("data/" + name)) {
      if (in == null)
        throw new IllegalArgumentException("no data " + name);
      return MAPPER.readTree(in);
    } catch (IOException e) {
      throw new IllegalStateException("bad data " + name, e);
    }
  }

  /** The error body the REST API answers with. */
  static String error(int code, String message) {
    return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + ",\"details\":[]}}";
  }

  /** A JSON string literal. */
  static String quote(String s) {
    try {
      return MAPPER.writeValueAsString(s);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Answers the services this developer owns; replaced piece by piece. */
  static final class ServicesHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
      sendJson(ex, error(404, "Service not found: " + ex.getRequestURI().getPath()));
    }
  }
}
