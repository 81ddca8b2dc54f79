// Stands in for the map server: the map service SampleWorld/MapServer (tiles, export, identify, two
// sub-layers), the feature service SampleWorld/FeatureServer, the image service
// SampleImage/ImageServer and the Bing Maps imagery metadata, tiles and logo.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/** Answers every service of {@code /arcgis/rest/services/} but those of the other handlers. */
final class Services implements HttpHandler {

  static final String ROOT = "/arcgis/rest/services/";
  static final String MAP = "SampleWorld/MapServer";
  static final String FEATURES = "SampleWorld/FeatureServer";
  static final String IMAGE = "SampleImage/ImageServer";

  final JsonNode map = MapServer.data("sampleworld.json");
  final JsonNode imageInfo = MapServer.data("sampleimage.json");
  final JsonNode bing = MapServer.data("bing.json");
  /** The sub-layers of the map service; layer 0 is the feature layer itself. */
  final Map<Integer, FeatureService> layers = new LinkedHashMap<Integer, FeatureService>();

  Services() {
    for (JsonNode l : map.get("layers")) {
      FeatureService fs;
      if (l.has("source")) {
        fs = new FeatureService(MapServer.data(l.get("source").getTextValue()));
      } else {
        ObjectNode data = MapServer.MAPPER.createObjectNode();
        ObjectNode layer = data.putObject("layer");
        layer.putAll((ObjectNode) l);
        layer.remove("features");
        data.put("features", l.get("features"));
        data.put("spatialReference", map.get("spatialReference"));
        fs = new FeatureService(data);
      }
      layers.put(l.get("id").getIntValue(), fs);
    }
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    try {
      if (path.startsWith("/bing/") || path.startsWith("/REST/"))
        bing(ex, path);
      else if (path.startsWith(ROOT))
        service(ex, path.substring(ROOT.length()).replaceAll("/+$", ""));
      else
        MapServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
    } catch (RuntimeException | org.codehaus.jackson.JsonProcessingException e) {
      MapServer.sendJson(ex, MapServer.error(400, "Unable to complete operation: " + e.getMessage()));
    }
  }

  private void service(HttpExchange ex, String path) throws IOException {
    Map<String, String> p = MapServer.params(ex);
    if (path.equals(MAP)) {
      MapServer.sendJson(ex, mapInfo().toString());
    } else if (path.startsWith(MAP + "/tile/")) {
      String[] t = path.substring(MAP.length() + 6).split("/");
      // Tiles are drawn on request as tinted squares labelled with level, row and column over the
      // features, unlike an ArcGIS tiled map service, which returns the images from its tile
      // cache.
      byte[] png = tile(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
      if (png == null)
        MapServer.send(ex, 404, "text/plain", "Tile not found".getBytes("UTF-8"));
      else
        MapServer.send(ex, 200, "image/png", png);
    } else if (path.equals(MAP + "/export")) {
      export(ex, p);
    } else if (path.equals(MAP + "/identify")) {
      MapServer.sendJson(ex, identify(p));
    } else if (path.startsWith(MAP + "/")) {
      String[] rest = path.substring(MAP.length() + 1).split("/", 2);
      FeatureService fs = rest[0].matches("\\d+") ? layers.get(Integer.parseInt(rest[0])) : null;
      if (fs == null)
        MapServer.sendJson(ex, MapServer.error(400, "Invalid or missing input parameters."));
      else if (rest.length == 1 || rest[1].equals("query"))
        fs.handle(ex, rest.length == 1 ? "" : "query");
      else
        MapServer.sendJson(ex, MapServer.error(400, "Requested operation is not supported by this service."));
    } else if (path.equals(FEATURES)) {
      ObjectNode info = MapServer.MAPPER.createObjectNode();
      info.put("serviceDescription", map.get("serviceDescription").getTextValue());
      info.put("spatialReference", map.get("spatialReference"));
      info.put("initialExtent", map.get("initialExtent"));
      info.put("fullExtent", map.get("fullExtent"));
      info.put("capabilities", layers.get(0).layer.get("capabilities").getTextValue());
      ArrayNode list = info.putArray("layers");
      ObjectNode l = list.addObject();
      l.put("id", 0);
      l.put("name", layers.get(0).layer.get("name").getTextValue());
      info.putArray("tables");
      MapServer.sendJson(ex, info.toString());
    } else if (path.startsWith(FEATURES + "/0")) {
      layers.get(0).handle(ex, path.substring(FEATURES.length() + 2).replaceFirst("^/", ""));
    } else if (path.equals(IMAGE)) {
      ObjectNode info = MapServer.MAPPER.createObjectNode();
      info.putAll((ObjectNode) imageInfo);
      info.remove("_comment");
      MapServer.sendJson(ex, info.toString());
    } else if (path.equals(IMAGE + "/exportImage")) {
      exportImage(ex, p);
    } else {
      MapServer.sendJson(ex, MapServer.error(404, "Service " + path + " not found"));
    }
  }

  /** The service description with the sub-layers listed as the map service lists them. */
  private ObjectNode mapInfo() {
    ObjectNode info = MapServer.MAPPER.createObjectNode();
    info.putAll((ObjectNode) map);
    info.remove("_comment");
    ArrayNode list = info.putArray("layers");
    for (Map.Entry<Integer, FeatureService> e : layers.entrySet()) {
      ObjectNode l = list.addObject();
      l.put("id", e.getKey());
      l.put("name", e.getValue().layer.get("name").getTextValue());
      l.put("parentLayerId", -1);
      l.put("defaultVisibility", true);
      l.putNull("subLayerIds");
      l.put("minScale", 0);
      l.put("maxScale", 0);
    }
    info.putArray("tables");
    return info;
  }

  /** Draws the sub-layers shown into a picture of the box. */
  private void draw(Picture pic, List<Integer> shown, Map<Integer, String> defs) {
    // The two sub-layers are painted in fixed colours, layer 1 first and layer 0 over it, whereas
    // ArcGIS draws each layer with the renderer from its drawingInfo.
    for (int id : new int[] {1, 0}) {
      if (shown != null && !shown.contains(id))
        continue;
      List<JsonNode> geometries = new ArrayList<JsonNode>();
      for (ObjectNode f : layers.get(id).select(defs == null ? null : defs.get(id), pic.box, null))
        geometries.add(f.get("geometry"));
      if (id == 1)
        pic.features(geometries, new Color(120, 200, 120, 90), new Color(40, 120, 40));
      else
        pic.features(geometries, Color.WHITE, new Color(200, 30, 30));
    }
  }

  private byte[] tile(int level, int row, int col) throws IOException {
    JsonNode ti = map.get("tileInfo");
    JsonNode lods = ti.get("lods");
    if (level < 0 || level >= lods.size())
      return null;
    double res = lods.get(level).get("resolution").getDoubleValue();
    int w = ti.get("cols").getIntValue(), h = ti.get("rows").getIntValue();
    double ox = ti.get("origin").get("x").getDoubleValue(), oy = ti.get("origin").get("y").getDoubleValue();
    int count = (int) Math.ceil(2 * Math.abs(ox) / (w * res));
    if (row < 0 || col < 0 || row >= count || col >= count)
      return null;
    double[] box = {ox + col * w * res, oy - (row + 1) * h * res, ox + (col + 1) * w * res, oy - row * h * res};
    float hue = level / (float) lods.size();
    Picture pic = new Picture(w, h, box, Color.getHSBColor(hue, (row + col) % 2 == 0 ? 0.15f : 0.25f, 0.97f));
    pic.g.setColor(Color.getHSBColor(hue, 0.5f, 0.7f));
    pic.g.drawRect(0, 0, w - 1, h - 1);
    draw(pic, null, null);
    pic.text("L" + level, 6, 6, 3, Color.DARK_GRAY);
    pic.text("R" + row, 6, 26, 3, Color.DARK_GRAY);
    pic.text("C" + col, 6, 46, 3, Color.DARK_GRAY);
    return pic.png();
  }

  private static double[] numbers(String s, int n, double[] fallback) {
    if (s == null || s.trim().isEmpty())
      return fallback;
    String[] v = s.split(",");
    double[] d = new double[n];
    for (int i = 0; i < n; i++)
      d[i] = Double.parseDouble(v[i].trim());
    return d;
  }

  /** The box of a bbox parameter in Web Mercator. */
  private double[] box(Map<String, String> p, JsonNode extent) {
    double[] b = numbers(p.get("bbox"), 4, Geo.bounds(extent));
    if (Geo.geographic(Geo.wkid(p.get("bboxSR"), null))) {
      double[] min = Geo.convert(b[0], b[1], false), max = Geo.convert(b[2], b[3], false);
      b = new double[] {min[0], min[1], max[0], max[1]};
    }
    return b;
  }

  private void export(HttpExchange ex, Map<String, String> p) throws IOException {
    double[] box = box(p, map.get("fullExtent"));
    // Any dpi or format parameter is ignored here: the picture is always PNG and the scale below
    // assumes 96 dpi, while the ArcGIS export operation honours both.
    double[] size = numbers(p.get("size"), 2, new double[] {400, 400});
    if ("json".equals(p.get("f"))) {
      ObjectNode out = MapServer.MAPPER.createObjectNode();
      String query = ex.getRequestURI().getRawQuery();
      // The href repeats this request with f=image, whereas ArcGIS returns a link to an output
      // file it has already written.
      out.put("href", MapServer.base() + ROOT + MAP + "/export?" + (query == null ? "" : query.replace("f=json", "f=image")));
      out.put("width", (int) size[0]);
      out.put("height", (int) size[1]);
      out.put("extent", Geo.envelope(box, map.get("spatialReference")));
      out.put("scale", (box[2] - box[0]) / size[0] * 96 / 0.0254);
      MapServer.sendJson(ex, out.toString());
      return;
    }
    boolean transparent = !"false".equalsIgnoreCase(p.get("transparent"));
    Picture pic = new Picture((int) size[0], (int) size[1], box, transparent ? null : Color.WHITE);
    draw(pic, shownLayers(p.get("layers")), layerDefs(p.get("layerDefs")));
    MapServer.send(ex, 200, "image/png", pic.png());
  }

  /** The sub-layers a "show:", "hide:", "include:" or "exclude:" list leaves drawn. */
  private List<Integer> shownLayers(String s) {
    List<Integer> shown = new ArrayList<Integer>(layers.keySet());
    if (s == null || !s.contains(":"))
      return shown;
    String mode = s.substring(0, s.indexOf(':'));
    List<Integer> ids = new ArrayList<Integer>();
    for (String id : s.substring(s.indexOf(':') + 1).split(","))
      if (id.trim().matches("-?\\d+"))
        ids.add(Integer.valueOf(id.trim()));
    if (mode.equals("show"))
      return ids;
    if (mode.equals("include")) {
      ids.removeAll(shown);
      shown.addAll(ids);
    } else {
      shown.removeAll(ids);
    }
    return shown;
  }

  /** Layer definitions given as {"0":"where"} or 0:where;1:where. */
  private Map<Integer, String> layerDefs(String s) throws IOException {
    Map<Integer, String> defs = new LinkedHashMap<Integer, String>();
    if (s == null || s.trim().isEmpty())
      return defs;
    if (s.trim().startsWith("{")) {
      JsonNode n = MapServer.MAPPER.readTree(s);
      for (java.util.Iterator<String> it = n.getFieldNames(); it.hasNext();) {
        String k = it.next();
        defs.put(Integer.valueOf(k), n.get(k).asText());
      }
    } else {
      for (String def : s.split(";"))
        if (def.contains(":"))
          defs.put(Integer.valueOf(def.substring(0, def.indexOf(':')).trim()), def.substring(def.indexOf(':') + 1));
    }
    return defs;
  }

  /** Features within the tolerance (in screen pixels) of the geometry at the given extent and size. */
  private String identify(Map<String, String> p) throws IOException {
    JsonNode geometry = MapServer.MAPPER.readTree(p.get("geometry"));
    int sr = Geo.wkid(p.get("sr"), geometry.get("spatialReference"));
    double[] at = Geo.bounds(Geo.project(geometry, sr, 102100));
    double[] extent = Geo.bounds(Geo.project(MapServer.MAPPER.readTree(p.get("mapExtent")), sr, 102100));
    double[] display = numbers(p.get("imageDisplay"), 3, new double[] {400, 400, 96});
    double tolerance = numbers(p.get("tolerance"), 1, new double[] {0})[0] * (extent[2] - extent[0]) / display[0];
    double[] box = {at[0] - tolerance, at[1] - tolerance, at[2] + tolerance, at[3] + tolerance};
    String mode = p.get("layers") == null ? "all" : p.get("layers");
    List<Integer> ids = mode.contains(":") ? shownLayers("show" + mode.substring(mode.indexOf(':')))
        : new ArrayList<Integer>(layers.keySet());
    Map<Integer, String> defs = layerDefs(p.get("layerDefs"));
    boolean returnGeometry = !"false".equalsIgnoreCase(p.get("returnGeometry"));
    int outSR = sr > 0 ? sr : 102100;
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    ArrayNode results = out.putArray("results");
    for (int id : ids) {
      FeatureService fs = layers.get(id);
      if (fs == null)
        continue;
      List<ObjectNode> hits = fs.select(defs.get(id), box, null);
      for (ObjectNode f : hits) {
        ObjectNode r = results.addObject();
        String field = fs.layer.get("displayField").getTextValue();
        r.put("layerId", id);
        r.put("layerName", fs.layer.get("name").getTextValue());
        r.put("displayFieldName", field);
        r.put("value", f.get("attributes").path(field).asText());
        r.put("attributes", f.get("attributes"));
        r.put("geometryType", fs.layer.get("geometryType").getTextValue());
        if (returnGeometry) {
          ObjectNode g = (ObjectNode) Geo.project(f.get("geometry"), 102100, outSR);
          g.put("spatialReference", Geo.spatialReference(outSR));
          r.put("geometry", g);
        }
      }
      if (mode.startsWith("top") && !hits.isEmpty())
        break;
    }
    return out.toString();
  }

  /** A raster computed from the map coordinates of each pixel, with the features on top. */
  private void exportImage(HttpExchange ex, Map<String, String> p) throws IOException {
    // Pixel values come from sine and cosine waves of the map coordinates rather than from stored
    // raster data as in an ArcGIS image service.
    double[] box = box(p, imageInfo.get("extent"));
    double[] size = numbers(p.get("size"), 2, new double[] {400, 400});
    int w = (int) size[0], h = (int) size[1];
    Picture pic = new Picture(w, h, box, null);
    // bandIds picks the bands shown as red, green and blue
    double[] bands = numbers(p.get("bandIds"), 3, new double[] {0, 1, 2});
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        double mx = box[0] + (x + 0.5) * (box[2] - box[0]) / w;
        double my = box[3] - (y + 0.5) * (box[3] - box[1]) / h;
        int r = (int) (127 + 120 * Math.sin(mx / 300000.0));
        int g = (int) (127 + 120 * Math.cos(my / 300000.0));
        int b = (int) (127 + 120 * Math.sin((mx + my) / 500000.0));
        int[] v = {r, g, b};
        // Exactly three band ids are read and each must be 0, 1 or 2, or the array index fails and
        // the request gets the 400 error from handle; an ArcGIS image service also accepts a
        // single band id.
        pic.image.setRGB(x, y, 0xff000000 | v[(int) bands[0]] << 16 | v[(int) bands[1]] << 8 | v[(int) bands[2]]);
      }
    draw(pic, null, null);
    MapServer.send(ex, 200, "image/png", pic.png());
  }

  /** The Bing Maps imagery metadata, its quadkey tiles and its brand logo. */
  private void bing(HttpExchange ex, String path) throws IOException {
    Map<String, String> p = MapServer.params(ex);
    String host = "http://" + ex.getRequestHeaders().getFirst("Host");
    if (path.startsWith("/REST/V1/Imagery/Metadata/")) {
      String style = path.substring(path.lastIndexOf('/') + 1);
      JsonNode letter = bing.get("styles").get(style);
      ObjectNode out = MapServer.MAPPER.createObjectNode();
      // Any non-empty key is accepted, unlike Bing Maps, which checks the key and answers 401 for
      // one it does not know.
      if (p.get("key") == null || p.get("key").trim().isEmpty() || letter == null) {
        out.put("authenticationResultCode", letter == null ? "ValidCredentials" : "InvalidCredentials");
        out.put("statusCode", letter == null ? 400 : 401);
        out.putArray("errorDetails").add(letter == null ? "Unknown imagery set " + style : "Access was denied.");
        out.putArray("resourceSets");
        MapServer.send(ex, letter == null ? 400 : 401, "application/json", out.toString().getBytes("UTF-8"));
        return;
      }
      out.put("authenticationResultCode", bing.get("authenticationResultCode"));
      out.put("brandLogoUri", host + "/bing/logo.png");
      out.put("copyright", bing.get("copyright"));
      ObjectNode set = out.putArray("resourceSets").addObject();
      set.put("estimatedTotal", 1);
      ObjectNode res = set.putArray("resources").addObject();
      res.put("__type", "ImageryMetadata");
      res.putAll((ObjectNode) bing.get("resource"));
      res.put("imageUrl", host + "/bing/tiles/{subdomain}/" + letter.getTextValue() + "{quadkey}.png?mkt={culture}&mv="
          + (p.get("mv") == null ? "" : p.get("mv")));
      out.put("statusCode", bing.get("statusCode"));
      out.put("statusDescription", bing.get("statusDescription"));
      MapServer.send(ex, 200, "application/json", out.toString().getBytes("UTF-8"));
    } else if (path.equals("/bing/logo.png")) {
      // The logo is a small drawn badge, not the Bing brand image that the real metadata points
      // to.
      Picture pic = new Picture(64, 24, new double[] {0, 0, 1, 1}, null);
      pic.g.setColor(new Color(0, 120, 215));
      pic.g.fillRoundRect(0, 0, 64, 24, 8, 8);
      pic.g.setColor(Color.WHITE);
      pic.g.fillPolygon(new int[] {8, 16, 16, 8}, new int[] {4, 8, 16, 20}, 4);
      MapServer.send(ex, 200, "image/png", pic.png());
    } else if (path.matches("/bing/tiles/[^/]+/[arh][0-3]*\\.png")) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      String quadkey = name.substring(1, name.length() - 4);
      int zoom = quadkey.length(), x = 0, y = 0;
      for (int i = 0; i < zoom; i++) {
        int d = quadkey.charAt(i) - '0';
        x = x << 1 | (d & 1);
        y = y << 1 | (d >> 1);
      }
      double span = 2 * Math.PI * Geo.R, res = span / (256 << zoom), o = span / 2;
      double[] box = {-o + x * 256 * res, o - (y + 1) * 256 * res, -o + (x + 1) * 256 * res, o - y * 256 * res};
      float hue = name.charAt(0) == 'r' ? 0.15f : name.charAt(0) == 'a' ? 0.35f : 0.55f;
      // The tile shows a tinted square labelled with its quadkey over the features rather than
      // Bing imagery; the same picture is drawn whatever culture or mv value the URL carries.
      Picture pic = new Picture(256, 256, box, Color.getHSBColor(hue, (x + y) % 2 == 0 ? 0.2f : 0.3f, 0.95f));
      draw(pic, null, null);
      pic.text("Q" + quadkey, 6, 6, 3, Color.DARK_GRAY);
      MapServer.send(ex, 200, "image/png", pic.png());
    } else {
      MapServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
    }
  }
}
