// Stands in for the map server: the little geometry it needs (bounds of JSON geometries, envelope
// tests, Web Mercator <-> WGS84).
package mapserver;

import java.io.IOException;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/** Geometry helpers over the REST JSON forms. */
final class Geo {

  static final double R = 6378137.0;

  private Geo() {
  }

  /** xmin, ymin, xmax, ymax of a point, multipoint, polyline, polygon or envelope; null if none. */
  static double[] bounds(JsonNode g) {
    if (g == null || g.isNull())
      return null;
    if (g.has("xmin"))
      return new double[] {g.get("xmin").getDoubleValue(), g.get("ymin").getDoubleValue(),
          g.get("xmax").getDoubleValue(), g.get("ymax").getDoubleValue()};
    if (g.has("x"))
      return new double[] {g.get("x").getDoubleValue(), g.get("y").getDoubleValue(),
          g.get("x").getDoubleValue(), g.get("y").getDoubleValue()};
    double[] b = null;
    for (String key : new String[] {"points", "paths", "rings"})
      if (g.has(key))
        for (JsonNode p : key.equals("points") ? wrap(g.get(key)) : g.get(key))
          for (JsonNode xy : p)
            b = union(b, new double[] {xy.get(0).getDoubleValue(), xy.get(1).getDoubleValue(),
                xy.get(0).getDoubleValue(), xy.get(1).getDoubleValue()});
    return b;
  }

  private static JsonNode wrap(JsonNode n) {
    ArrayNode a = MapServer.MAPPER.createArrayNode();
    a.add(n);
    return a;
  }

  static double[] union(double[] a, double[] b) {
    if (a == null)
      return b;
    if (b == null)
      return a;
    return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
  }

  static boolean intersects(double[] a, double[] b) {
    return a != null && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  static ObjectNode envelope(double[] e, JsonNode sr) {
    ObjectNode n = MapServer.MAPPER.createObjectNode();
    n.put("xmin", e[0]);
    n.put("ymin", e[1]);
    n.put("xmax", e[2]);
    n.put("ymax", e[3]);
    n.put("spatialReference", sr);
    return n;
  }

  static ObjectNode spatialReference(int wkid) {
    ObjectNode n = MapServer.MAPPER.createObjectNode();
    n.put("wkid", wkid);
    return n;
  }

  /** The wkid a parameter names, else the one of the given spatial reference. */
  static int wkid(String param, JsonNode sr) {
    if (param != null && !param.trim().isEmpty()) {
      String s = param.trim();
      if (s.startsWith("{"))
        try {
          return wkid(null, MapServer.MAPPER.readTree(s));
        } catch (IOException e) {
          throw new IllegalArgumentException("Invalid spatial reference " + s);
        }
      return Integer.parseInt(s);
    }
    if (sr == null || sr.get("wkid") == null)
      return 102100;
    return sr.get("wkid").getIntValue();
  }

  static boolean geographic(int wkid) {
    return wkid == 4326;
  }

  /** The query geometry of a request as an envelope in Web Mercator, or null. */
  static double[] queryBounds(Map<String, String> p) throws IOException {
    String geometry = p.get("geometry");
    if (geometry == null || geometry.trim().isEmpty())
      return null;
    JsonNode g;
    if (geometry.trim().startsWith("{")) {
      g = MapServer.MAPPER.readTree(geometry);
    } else {
      String[] v = geometry.split(",");
      g = MapServer.MAPPER.readTree(v.length == 4 ? "{\"xmin\":" + v[0] + ",\"ymin\":" + v[1] + ",\"xmax\":" + v[2]
          + ",\"ymax\":" + v[3] + "}" : "{\"x\":" + v[0] + ",\"y\":" + v[1] + "}");
    }
    int from = wkid(p.get("inSR"), g.get("spatialReference"));
    return bounds(project(g, from, 102100));
  }

  /** A copy of a geometry projected between Web Mercator and WGS84 (other references kept). */
  static JsonNode project(JsonNode g, int from, int to) {
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    // Only wkid 4326 counts as geographic, so the coordinates change only when one side is 4326
    // and the other is not. Between any other pair of references they are copied unchanged, and a
    // spatialReference member already on the geometry is relabeled to the target. A real map
    // server reprojects to any supported reference.
    boolean toGeo = !geographic(from) && geographic(to);
    boolean toMerc = geographic(from) && !geographic(to);
    java.util.Iterator<Map.Entry<String, JsonNode>> it = g.getFields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> e = it.next();
      out.put(e.getKey(), e.getValue());
    }
    if (toGeo || toMerc) {
      if (g.has("x")) {
        double[] xy = convert(g.get("x").getDoubleValue(), g.get("y").getDoubleValue(), toGeo);
        out.put("x", xy[0]);
        out.put("y", xy[1]);
      }
      if (g.has("xmin")) {
        double[] min = convert(g.get("xmin").getDoubleValue(), g.get("ymin").getDoubleValue(), toGeo);
        double[] max = convert(g.get("xmax").getDoubleValue(), g.get("ymax").getDoubleValue(), toGeo);
        out.put("xmin", min[0]);
        out.put("ymin", min[1]);
        out.put("xmax", max[0]);
        out.put("ymax", max[1]);
      }
      for (String key : new String[] {"points", "paths", "rings"})
        if (g.has(key)) {
          ArrayNode outer = out.putArray(key);
          for (JsonNode part : g.get(key)) {
            if (key.equals("points")) {
              double[] xy = convert(part.get(0).getDoubleValue(), part.get(1).getDoubleValue(), toGeo);
              pair(outer, xy);
              continue;
            }
            ArrayNode inner = outer.addArray();
            for (JsonNode c : part) {
              double[] xy = convert(c.get(0).getDoubleValue(), c.get(1).getDoubleValue(), toGeo);
              pair(inner, xy);
            }
          }
        }
    }
    if (out.has("spatialReference"))
      out.put("spatialReference", spatialReference(to));
    return out;
  }

  private static void pair(ArrayNode list, double[] xy) {
    ArrayNode a = list.addArray();
    a.add(xy[0]);
    a.add(xy[1]);
  }

  static double[] convert(double x, double y, boolean toGeographic) {
    if (toGeographic)
      return new double[] {Math.toDegrees(x / R), Math.toDegrees(Math.atan(Math.sinh(y / R)))};
    return new double[] {Math.toRadians(x) * R, R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2))};
  }
}
