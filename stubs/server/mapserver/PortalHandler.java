// Stands in for the map server: the portal's sharing API (placeholder until its owner fills it in).
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

/** Answers the portal's sharing API; not yet written, so every request gets 404. */
public final class PortalHandler implements HttpHandler {

  @Override
  public void handle(HttpExchange ex) throws IOException {
    MapServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
  }
}
