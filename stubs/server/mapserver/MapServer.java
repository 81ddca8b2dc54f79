// Stands in for the map server (REST services, portal, Bing imagery) that the library talks to.
package mapserver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A small map server on 127.0.0.1, started once per JVM, that answers the requests of the library
 * from the data kept in {@code mapserver/data}. {@code -Dmapserver.log=true} prints each request.
 */
public final class MapServer {

  static final ObjectMapper MAPPER = new ObjectMapper();

  private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "mapserver");
    t.setDaemon(true);
    return t;
  });

  /** What was read of each request (exchange attributes are shared by a whole context). */
  private static final Map<HttpExchange, Map<String, String>> PARAMS =
      Collections.synchronizedMap(new WeakHashMap<HttpExchange, Map<String, String>>());
  private static final Map<HttpExchange, byte[]> BODIES =
      Collections.synchronizedMap(new WeakHashMap<HttpExchange, byte[]>());

  private static String base;
  private static Map<String, HttpHandler> handlers;
  private static boolean httpBound;
  private static boolean httpsBound;

  private MapServer() {
  }

  /** Starts the server once and returns its base URL {@code http://127.0.0.1:<port>}. */
  public static synchronized String start() {
    if (base != null)
      return base;
    try {
      handlers = new LinkedHashMap<String, HttpHandler>();
      Services services = new Services();
      handlers.put("/arcgis/rest/services/", services);
      handlers.put("/bing/", services);
      handlers.put("/REST/", services);
      handlers.put("/arcgis/rest/services/Locators/", new LocatorHandler());
      handlers.put("/arcgis/rest/services/GP/", new GeoprocessingHandler());
      TokenHandler token = new TokenHandler();
      handlers.put("/arcgis/rest/info", token);
      handlers.put("/arcgis/tokens/", token);
      handlers.put("/arcgis/rest/services/Secure/", token);
      handlers.put("/sharing/", new PortalHandler());
      HttpServer server = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The host names the library uses (Bing metadata, the portal's sign-in) reach 127.0.0.1
      // through jdk.net.hosts.file on the standard ports, which another JVM may hold for a while.
      if (!bindStandardPorts()) {
        Thread t = new Thread(() -> {
          try {
            while (!bindStandardPorts())
              Thread.sleep(500);
          } catch (InterruptedException e) {
            // the JVM is ending
          }
        }, "mapserver-ports");
        t.setDaemon(true);
        t.start();
      }
      return base;
    } catch (IOException e) {
      throw new IllegalStateException("map server did not start", e);
    }
  }

  /** Registers the handlers on a server and starts it. */
  private static HttpServer serve(HttpServer server) {
    for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
      HttpContext context = server.createContext(e.getKey(), e.getValue());
      if (Boolean.getBoolean("mapserver.log"))
        context.getFilters().add(Filter.beforeHandler("log", ex -> System.out.println("mapserver: "
            + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI())));
    }
    server.setExecutor(EXECUTOR);
    server.start();
    return server;
  }

  /**
   * Tries to listen on 127.0.0.1:80 (http) and :443 (https, with the key of the trust store);
   * true once both are held.
   */
  private static synchronized boolean bindStandardPorts() {
    InetAddress lo = InetAddress.getLoopbackAddress();
    if (!httpBound)
      try {
        serve(HttpServer.create(new InetSocketAddress(lo, 80), 0));
        httpBound = true;
      } catch (IOException e) {
        // in use by another JVM for now
      }
    String store = System.getProperty("javax.net.ssl.trustStore");
    if (!httpsBound && store != null)
      try {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(store)) {
          ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
        httpsBound = true;
      } catch (IOException | GeneralSecurityException e) {
        // in use by another JVM for now, or no key store
      }
    return httpBound && (httpsBound || store == null);
  }

  /** The base URL of the running server (starting it if need be). */
  public static String base() {
    return start();
  }

  /** The query string and url-encoded form body of a request, merged. */
  public static Map<String, String> params(HttpExchange ex) throws IOException {
    Map<String, String> p = PARAMS.get(ex);
    if (p != null)
      return p;
    p = new LinkedHashMap<String, String>();
    decode(ex.getRequestURI().getRawQuery(), p);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded"))
      decode(new String(body(ex), StandardCharsets.UTF_8), p);
    PARAMS.put(ex, p);
    return p;
  }

  /** The request body, read once. */
  static byte[] body(HttpExchange ex) throws IOException {
    byte[] b = BODIES.get(ex);
    if (b == null) {
      InputStream in = ex.getRequestBody();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      b = out.toByteArray();
      BODIES.put(ex, b);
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
}
