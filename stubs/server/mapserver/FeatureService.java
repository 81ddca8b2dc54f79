// Stands in for the map server: the feature layer SampleWorld/FeatureServer/0 with query, edits and
// attachments, kept in memory from data/features.json.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/** The features of one layer, their edits and attachments. */
final class FeatureService {

  /** One attachment of a feature. */
  static final class Attachment {
    final int id;
    final int objectId;
    final String name;
    final String contentType;
    final byte[] data;

    Attachment(int id, int objectId, String name, String contentType, byte[] data) {
      this.id = id;
      this.objectId = objectId;
      this.name = name;
      this.contentType = contentType;
      this.data = data;
    }
  }

  final ObjectNode layer;
  final JsonNode spatialReference;
  final String oidField;
  /** The global id field, or "" for none. */
  final String globalIdField;
  /** Features by object id, in id order. */
  final Map<Integer, ObjectNode> features = new LinkedHashMap<Integer, ObjectNode>();
  final Map<Integer, Attachment> attachments = new LinkedHashMap<Integer, Attachment>();
  int nextOid;
  int nextAttachment;

  FeatureService(JsonNode data) {
    layer = (ObjectNode) data.get("layer");
    spatialReference = data.get("spatialReference");
    oidField = layer.get("objectIdField").getTextValue();
    globalIdField = layer.path("globalIdField").asText();
    for (JsonNode f : data.get("features")) {
      int oid = f.get("attributes").get(oidField).getIntValue();
      features.put(oid, (ObjectNode) f);
      nextOid = Math.max(nextOid, oid + 1);
    }
    JsonNode atts = data.get("attachments");
    if (atts != null)
      for (JsonNode a : atts) {
        int id = a.get("id").getIntValue();
        attachments.put(id, new Attachment(id, a.get("objectId").getIntValue(), a.get("name").getTextValue(),
            a.get("contentType").getTextValue(), a.get("text").getTextValue().getBytes(StandardCharsets.UTF_8)));
        nextAttachment = Math.max(nextAttachment, id + 1);
      }
  }

  /** Answers a request below the layer; {@code rest} is the path after the layer URL. */
  synchronized void handle(HttpExchange ex, String rest) throws IOException {
    Map<String, String> p = MapServer.params(ex);
    String[] parts = rest.isEmpty() ? new String[0] : rest.split("/");
    if (parts.length == 0) {
      MapServer.sendJson(ex, info().toString());
    } else if (parts.length == 1 && "query".equals(parts[0])) {
      MapServer.sendJson(ex, query(p));
    } else if (parts.length == 1 && "applyEdits".equals(parts[0])) {
      MapServer.sendJson(ex, applyEdits(p));
    } else if (parts.length >= 2 && parts[0].matches("\\d+")) {
      int oid = Integer.parseInt(parts[0]);
      if (!features.containsKey(oid)) {
        MapServer.sendJson(ex, MapServer.error(404, "Feature " + oid + " not found"));
      } else if (parts.length == 2 && "attachments".equals(parts[1])) {
        MapServer.sendJson(ex, attachmentInfos(oid));
      } else if (parts.length == 3 && "attachments".equals(parts[1]) && parts[2].matches("\\d+")) {
        Attachment a = attachments.get(Integer.parseInt(parts[2]));
        if (a == null || a.objectId != oid)
          MapServer.sendJson(ex, MapServer.error(404, "Attachment not found"));
        else
          MapServer.send(ex, 200, a.contentType, a.data);
      } else if (parts.length == 2 && "addAttachment".equals(parts[1])) {
        MapServer.sendJson(ex, addAttachment(ex, oid));
      } else if (parts.length == 2 && "deleteAttachments".equals(parts[1])) {
        MapServer.sendJson(ex, deleteAttachments(oid, p.get("attachmentIds")));
      } else {
        MapServer.sendJson(ex, MapServer.error(400, "Unable to complete operation"));
      }
    } else {
      MapServer.sendJson(ex, MapServer.error(400, "Unable to complete operation"));
    }
  }

  /** The layer description with the extent of the current features. */
  ObjectNode info() {
    ObjectNode info = MapServer.MAPPER.createObjectNode();
    info.putAll(layer);
    double[] e = null;
    for (ObjectNode f : features.values())
      e = Geo.union(e, Geo.bounds(f.get("geometry")));
    if (e != null)
      info.put("extent", Geo.envelope(e, spatialReference));
    return info;
  }

  /** The features matching where, geometry and objectIds, as a feature set or ids. */
  String query(Map<String, String> p) throws IOException {
    // Spatial filtering compares only bounding boxes and never reads a spatialRel parameter, so a
    // feature is returned whenever its box overlaps the query box even if its shape does not. A
    // real feature service tests the geometries themselves by the requested relation.
    List<ObjectNode> hits = select(p.get("where"), Geo.queryBounds(p), p.get("objectIds"));
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    out.put("objectIdFieldName", oidField);
    if ("true".equalsIgnoreCase(p.get("returnIdsOnly"))) {
      ArrayNode ids = out.putArray("objectIds");
      for (ObjectNode f : hits)
        ids.add(f.get("attributes").get(oidField).getIntValue());
      return out.toString();
    }
    int outSR = Geo.wkid(p.get("outSR"), spatialReference);
    out.put("displayFieldName", layer.get("displayField").getTextValue());
    out.put("geometryType", layer.get("geometryType").getTextValue());
    out.put("spatialReference", Geo.spatialReference(outSR));
    Set<String> fields = outFields(p.get("outFields"));
    ArrayNode fieldsOut = out.putArray("fields");
    for (JsonNode field : layer.get("fields"))
      if (fields == null || fields.contains(field.get("name").getTextValue().toUpperCase(Locale.ROOT)))
        fieldsOut.add(field);
    // Paging and ordering parameters such as resultOffset, resultRecordCount and orderByFields are
    // never read, and no record limit caps the answer, whereas a real feature service applies them
    // and flags an exceeded transfer limit.
    ArrayNode list = out.putArray("features");
    boolean geometry = !"false".equalsIgnoreCase(p.get("returnGeometry"));
    for (ObjectNode f : hits) {
      ObjectNode g = list.addObject();
      ObjectNode attrs = g.putObject("attributes");
      Iterator<Map.Entry<String, JsonNode>> it = f.get("attributes").getFields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> a = it.next();
        if (fields == null || fields.contains(a.getKey().toUpperCase(Locale.ROOT)))
          attrs.put(a.getKey(), a.getValue());
      }
      if (geometry && f.get("geometry") != null)
        g.put("geometry", Geo.project(f.get("geometry"), Geo.wkid(null, spatialReference), outSR));
    }
    return out.toString();
  }

  /** The upper-cased names asked for, or null for all. */
  private Set<String> outFields(String s) {
    if (s == null || s.trim().isEmpty() || s.contains("*"))
      return null;
    Set<String> set = new HashSet<String>();
    for (String name : s.split(","))
      set.add(name.trim().toUpperCase(Locale.ROOT));
    set.add(oidField.toUpperCase(Locale.ROOT));
    return set;
  }

  List<ObjectNode> select(String where, double[] box, String objectIds) {
    Set<Integer> ids = null;
    if (objectIds != null && !objectIds.trim().isEmpty()) {
      ids = new HashSet<Integer>();
      for (String id : objectIds.split(","))
        ids.add(Integer.valueOf(id.trim()));
    }
    List<ObjectNode> hits = new ArrayList<ObjectNode>();
    for (Map.Entry<Integer, ObjectNode> e : features.entrySet()) {
      ObjectNode f = e.getValue();
      if ((ids == null || ids.contains(e.getKey())) && Where.matches(where, f.get("attributes"))
          && (box == null || Geo.intersects(Geo.bounds(f.get("geometry")), box)))
        hits.add(f);
    }
    return hits;
  }

  /** Applies adds, updates and deletes; all three result arrays are always answered. */
  String applyEdits(Map<String, String> p) throws IOException {
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    ArrayNode adds = out.putArray("addResults");
    ArrayNode updates = out.putArray("updateResults");
    ArrayNode deletes = out.putArray("deleteResults");
    if (p.get("adds") != null && !p.get("adds").isEmpty())
      for (JsonNode g : MapServer.MAPPER.readTree(p.get("adds"))) {
        int oid = nextOid++;
        ObjectNode f = MapServer.MAPPER.createObjectNode();
        ObjectNode attrs = f.putObject("attributes");
        if (g.get("attributes") != null)
          attrs.putAll((ObjectNode) g.get("attributes"));
        attrs.put(oidField, oid);
        String globalId = null;
        if (!globalIdField.isEmpty()) {
          globalId = "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
          attrs.put(globalIdField, globalId);
        }
        if (g.get("geometry") != null)
          f.put("geometry", g.get("geometry"));
        features.put(oid, f);
        result(adds, oid, globalId, null);
      }
    if (p.get("updates") != null && !p.get("updates").isEmpty())
      for (JsonNode g : MapServer.MAPPER.readTree(p.get("updates"))) {
        JsonNode id = g.path("attributes").get(oidField);
        ObjectNode f = id == null ? null : features.get(id.getIntValue());
        if (f != null) {
          ((ObjectNode) f.get("attributes")).putAll((ObjectNode) g.get("attributes"));
          if (g.get("geometry") != null)
            f.put("geometry", g.get("geometry"));
        }
        result(updates, id == null ? -1 : id.getIntValue(), null, f == null ? "Object is missing." : null);
      }
    if (p.get("deletes") != null && !p.get("deletes").trim().isEmpty())
      for (String s : p.get("deletes").split(",")) {
        int oid = Integer.parseInt(s.trim());
        boolean found = features.remove(oid) != null;
        if (found)
          attachments.values().removeIf(a -> a.objectId == oid);
        result(deletes, oid, null, found ? null : "Object is missing.");
      }
    return out.toString();
  }

  private static void result(ArrayNode list, int id, String globalId, String error) {
    ObjectNode r = list.addObject();
    r.put("objectId", id);
    r.put("globalId", globalId);
    r.put("success", error == null);
    if (error != null) {
      ObjectNode e = r.putObject("error");
      e.put("code", 1019);
      e.put("description", error);
    }
  }

  String attachmentInfos(int oid) {
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    ArrayNode list = out.putArray("attachmentInfos");
    for (Attachment a : attachments.values())
      if (a.objectId == oid) {
        ObjectNode i = list.addObject();
        i.put("id", a.id);
        i.put("contentType", a.contentType);
        i.put("size", a.data.length);
        i.put("name", a.name);
      }
    return out.toString();
  }

  /** Reads the part named "attachment" of a multipart/form-data body. */
  String addAttachment(HttpExchange ex, int oid) throws IOException {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    int b = type == null ? -1 : type.indexOf("boundary=");
    if (b < 0)
      return MapServer.error(400, "No attachment was sent");
    byte[] body = MapServer.body(ex);
    byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
    for (int start = indexOf(body, delimiter, 0); start >= 0;) {
      int next = indexOf(body, delimiter, start + delimiter.length);
      if (next < 0)
        break;
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
      if (headers.contains("name=\"attachment\"")) {
        String name = field(headers, "filename=\"", "\"");
        String contentType = field(headers, "Content-Type: ", "\r\n");
        byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
        Attachment a = new Attachment(nextAttachment++, oid, name == null ? "attachment" : name,
            contentType == null ? "application/octet-stream" : contentType.trim(), data);
        attachments.put(a.id, a);
        ObjectNode out = MapServer.MAPPER.createObjectNode();
        ObjectNode r = out.putObject("addAttachmentResult");
        r.put("objectId", a.id);
        r.putNull("globalId");
        r.put("success", true);
        return out.toString();
      }
      start = next;
    }
    return MapServer.error(400, "No attachment was sent");
  }

  private static String field(String headers, String key, String end) {
    int i = headers.indexOf(key);
    if (i < 0)
      return null;
    int j = headers.indexOf(end, i + key.length());
    return headers.substring(i + key.length(), j < 0 ? headers.length() : j);
  }

  private static int indexOf(byte[] a, byte[] b, int from) {
    outer: for (int i = from; i <= a.length - b.length; i++) {
      for (int j = 0; j < b.length; j++)
        if (a[i + j] != b[j])
          continue outer;
      return i;
    }
    return -1;
  }

  String deleteAttachments(int oid, String ids) {
    ObjectNode out = MapServer.MAPPER.createObjectNode();
    ArrayNode list = out.putArray("deleteAttachmentResults");
    if (ids != null && !ids.trim().isEmpty())
      for (String s : ids.split(",")) {
        int id = Integer.parseInt(s.trim());
        Attachment a = attachments.get(id);
        boolean found = a != null && a.objectId == oid;
        if (found)
          attachments.remove(id);
        result(list, id, null, found ? null : "Attachment not found.");
      }
    return out.toString();
  }
}
