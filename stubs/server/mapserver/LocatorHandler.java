// Stands in for the map server: the locator (geocode) service with its addresses in data/locator.json.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers {@code .../GeocodeServer} (its description), {@code /findAddressCandidates} (the
 * addresses that share the most words with the request, scored) and {@code /reverseGeocode} (the
 * nearest address within the distance). Locations are kept in WGS84; outSR/inSR 102100 or 3857
 * are converted to and from Web Mercator.
 */
public final class LocatorHandler implements HttpHandler {

  static final ObjectMapper JSON = new ObjectMapper();
  static final double RADIUS = 6378137;

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> p = MapServer.params(ex);
    JsonNode data = MapServer.data("locator.json");
    String answer;
    if (path.matches(".*/GeocodeServer/?")) {
      ObjectNode info = JSON.createObjectNode();
      for (Iterator<String> names = data.getFieldNames(); names.hasNext();) {
        String n = names.next();
        if (!n.equals("addresses") && !n.equals("minScore") && !n.equals("_comment"))
          info.put(n, data.get(n));
      }
      answer = info.toString();
    } else if (path.endsWith("/GeocodeServer/findAddressCandidates")) {
      answer = geocode(data, p);
    } else if (path.endsWith("/GeocodeServer/reverseGeocode")) {
      answer = reverse(data, p);
    } else {
      answer = error(404, "Service not found: " + path);
    }
    MapServer.sendJson(ex, answer);
  }

  static String error(int code, String message) {
    ObjectNode e = JSON.createObjectNode();
    ObjectNode body = e.putObject("error");
    body.put("code", code);
    body.put("message", message);
    body.putArray("details");
    return e.toString();
  }

  private static String geocode(JsonNode data, Map<String, String> p) {
    List<String> asked = new ArrayList<String>();
    for (JsonNode f : data.get("addressFields"))
      words(p.get(f.get("name").getTextValue()), asked);
    words(p.get(data.get("singleLineAddressField").get("name").getTextValue()), asked);
    if (asked.isEmpty())
      return error(400, "Unable to complete operation. No address was given.");
    int wkid = wkid(p.get("outSR"));
    Set<String> out = outFields(p.get("outFields"));
    List<ObjectNode> found = new ArrayList<ObjectNode>();
    for (JsonNode a : data.get("addresses")) {
      List<String> have = new ArrayList<String>();
      for (JsonNode f : data.get("addressFields"))
        words(a.get(f.get("name").getTextValue()).getTextValue(), have);
      int hits = 0;
      for (String w : asked)
        if (have.contains(w))
          hits++;
      // Scores count only the share of asked words found whole in the address fields (3 of 4 words
      // gives 75), while the map server's locator also scores near spellings, which score nothing
      // here.
      int score = Math.round(100f * hits / asked.size());
      if (score < data.get("minScore").getIntValue())
        continue;
      ObjectNode c = JSON.createObjectNode();
      c.put("address", a.get("Address").getTextValue() + ", " + a.get("City").getTextValue() + ", "
          + a.get("Zip").getTextValue());
      c.put("location", point(a, wkid, false));
      c.put("score", score);
      ObjectNode attributes = c.putObject("attributes");
      for (Iterator<String> names = a.getFieldNames(); names.hasNext();) {
        String n = names.next();
        if (!n.equals("x") && !n.equals("y") && (out.contains("*") || out.contains(n.toLowerCase())))
          attributes.put(n, a.get(n));
      }
      if (out.contains("*") || out.contains("score"))
        attributes.put("Score", score);
      found.add(c);
    }
    found.sort((a, b) -> b.get("score").getIntValue() - a.get("score").getIntValue());
    ObjectNode answer = JSON.createObjectNode();
    answer.putObject("spatialReference").put("wkid", wkid);
    ArrayNode candidates = answer.putArray("candidates");
    for (ObjectNode c : found)
      candidates.add(c);
    return answer.toString();
  }

  private static String reverse(JsonNode data, Map<String, String> p) throws IOException {
    String location = p.get("location");
    if (location == null)
      return error(400, "Unable to complete operation. 'location' parameter not specified.");
    double x, y;
    int inSR = 4326;
    if (location.trim().startsWith("{")) {
      JsonNode g = JSON.readTree(location);
      x = g.get("x").getDoubleValue();
      y = g.get("y").getDoubleValue();
      if (g.has("spatialReference"))
        inSR = wkid(g.get("spatialReference").get("wkid").asText());
    } else {
      String[] xy = location.split(",");
      x = Double.parseDouble(xy[0].trim());
      y = Double.parseDouble(xy[1].trim());
    }
    if (inSR != 4326) {
      x = Math.toDegrees(x / RADIUS);
      y = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
    }
    double distance = p.containsKey("distance") ? Double.parseDouble(p.get("distance")) : 0;
    JsonNode nearest = null;
    double best = Double.MAX_VALUE;
    for (JsonNode a : data.get("addresses")) {
      double d = meters(x, y, a.get("x").getDoubleValue(), a.get("y").getDoubleValue());
      if (d <= distance && d < best) {
        best = d;
        nearest = a;
      }
    }
    if (nearest == null)
      return error(400, "Unable to find address for the specified location.");
    ObjectNode answer = JSON.createObjectNode();
    ObjectNode address = answer.putObject("address");
    for (JsonNode f : data.get("addressFields")) {
      String n = f.get("name").getTextValue();
      address.put(n, nearest.get(n).getTextValue());
    }
    answer.put("location", point(nearest, wkid(p.get("outSR")), true));
    return answer.toString();
  }

  /** The well-known id asked for; WGS84 unless Web Mercator is named. */
  static int wkid(String sr) {
    if (sr == null || sr.trim().isEmpty())
      return 4326;
    String s = sr.trim();
    if (s.startsWith("{"))
      s = s.replaceAll("[^0-9]", "");
    int id = Integer.parseInt(s);
    // Any other id falls back to WGS84 here, while the map server projects its output to whatever
    // spatial reference is asked for.
    return id == 102100 || id == 3857 || id == 102113 ? id : 4326;
  }

  private static ObjectNode point(JsonNode a, int wkid, boolean withSR) {
    double x = a.get("x").getDoubleValue(), y = a.get("y").getDoubleValue();
    ObjectNode pt = JSON.createObjectNode();
    if (wkid != 4326) {
      pt.put("x", RADIUS * Math.toRadians(x));
      pt.put("y", RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)));
    } else {
      pt.put("x", x);
      pt.put("y", y);
    }
    if (withSR)
      pt.putObject("spatialReference").put("wkid", wkid);
    return pt;
  }

  /** Great-circle distance in meters between two WGS84 points. */
  private static double meters(double x1, double y1, double x2, double y2) {
    double dy = Math.toRadians(y2 - y1), dx = Math.toRadians(x2 - x1);
    double h = Math.pow(Math.sin(dy / 2), 2)
        + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dx / 2), 2);
    return 2 * RADIUS * Math.asin(Math.sqrt(h));
  }

  private static void words(String text, List<String> into) {
    if (text != null)
      for (String w : text.toLowerCase().split("[^a-z0-9]+"))
        if (!w.isEmpty())
          into.add(w);
  }

  private static Set<String> outFields(String list) {
    Set<String> out = new HashSet<String>();
    if (list != null)
      out.addAll(Arrays.asList(list.toLowerCase().replace(" ", "").split(",")));
    return out;
  }
}
