// Stands in for the map server: the geoprocessing service whose tasks are described in data/gp.json.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers {@code .../GPServer} and {@code .../GPServer/<task>} (descriptions), {@code /execute}
 * of the synchronous task Calculate, and {@code /submitJob}, {@code /jobs/<id>},
 * {@code /jobs/<id>/results/<name>}, {@code /jobs/<id>/inputs/<name>} and
 * {@code /jobs/<id>/files/report.txt} of the asynchronous task Buffer. Outputs are computed from
 * the inputs; a job is submitted, then executing at its first status request and succeeded from
 * its second.
 */
public final class GeoprocessingHandler implements HttpHandler {

  static final ObjectMapper JSON = new ObjectMapper();
  static final String INFO = "esriJobMessageTypeInformative";

  /** A submitted job: its inputs, outputs, status requests so far and messages. */
  static final class Job {
    final String id;
    final Map<String, ObjectNode> inputs;
    final Map<String, ObjectNode> outputs;
    final ArrayNode messages = JSON.createArrayNode();
    int polls;

    Job(String id, Map<String, ObjectNode> inputs, Map<String, ObjectNode> outputs) {
      this.id = id;
      this.inputs = inputs;
      this.outputs = outputs;
    }
  }

  private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
  private final AtomicInteger jobCount = new AtomicInteger();

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> p = MapServer.params(ex);
    JsonNode data = MapServer.data("gp.json");
    int at = path.indexOf("/GPServer");
    String[] rest = at < 0 ? new String[0] : path.substring(at + 9).replaceAll("^/|/$", "").split("/");
    String answer;
    try {
      if (at < 0) {
        answer = LocatorHandler.error(404, "Service not found: " + path);
      } else if (rest[0].isEmpty()) {
        ObjectNode info = (ObjectNode) data.get("service");
        ArrayNode names = info.putArray("tasks");
        for (Iterator<String> t = data.get("tasks").getFieldNames(); t.hasNext();)
          names.add(t.next());
        answer = info.toString();
      } else if (!data.get("tasks").has(rest[0])) {
        answer = LocatorHandler.error(400, "Task not found: " + rest[0]);
      } else {
        JsonNode task = data.get("tasks").get(rest[0]);
        boolean sync = task.get("executionType").getTextValue().endsWith("Synchronous");
        String op = rest.length > 1 ? rest[1] : "";
        if (op.isEmpty()) {
          answer = task.toString();
        } else if (op.equals("execute") && sync) {
          Map<String, ObjectNode> inputs = inputs(task, p);
          ObjectNode result = JSON.createObjectNode();
          ArrayNode results = result.putArray("results");
          for (ObjectNode out : run(task, inputs, data, null).values())
            results.add(out);
          ArrayNode messages = result.putArray("messages");
          message(messages, "Executing (" + rest[0] + "): " + describe(inputs));
          message(messages, "Succeeded: " + results.size() + " outputs");
          answer = result.toString();
        } else if (op.equals("submitJob") && !sync) {
          String id = "j" + Integer.toHexString(path.hashCode() & 0xffff) + "_" + jobCount.incrementAndGet();
          Map<String, ObjectNode> inputs = inputs(task, p);
          Job job = new Job(id, inputs, run(task, inputs, data, id));
          message(job.messages, "Submitted (" + rest[0] + "): " + describe(inputs));
          jobs.put(id, job);
          answer = status(job, "esriJobSubmitted");
        } else if (op.equals("jobs") && rest.length > 2 && jobs.containsKey(rest[2])) {
          answer = job(ex, jobs.get(rest[2]), rest, p);
          if (answer == null)
            return;
        } else {
          answer = LocatorHandler.error(400, "Unable to complete operation: " + path);
        }
      }
    } catch (IllegalArgumentException e) {
      answer = LocatorHandler.error(400, "Unable to complete operation. " + e.getMessage());
    }
    MapServer.sendJson(ex, answer);
  }

  /** The answers under {@code jobs/<id>}; null when a file has been sent. */
  private String job(HttpExchange ex, Job job, String[] rest, Map<String, String> p) throws IOException {
    synchronized (job) {
      if (rest.length == 3) {
        job.polls++;
        if (job.polls == 1)
          message(job.messages, "Executing");
        else if (job.polls == 2)
          message(job.messages, "Succeeded");
        return status(job, job.polls == 1 ? "esriJobExecuting" : "esriJobSucceeded");
      }
    }
    String name = rest.length > 4 ? rest[4] : "";
    if (rest[3].equals("results") && job.polls >= 2 && job.outputs.containsKey(name)) {
      ObjectNode out = job.outputs.get(name);
      if (!p.containsKey("returnType") && out.get("dataType").getTextValue().equals("GPFeatureRecordSetLayer")) {
        ObjectNode image = JSON.createObjectNode();
        image.put("paramName", name);
        image.put("dataType", "GPFeatureRecordSetLayer");
        image.putObject("value").put("mapImage", mapImage(out.get("value")));
        return image.toString();
      }
      return out.toString();
    }
    if (rest[3].equals("inputs") && job.inputs.containsKey(name))
      return job.inputs.get(name).toString();
    if (rest[3].equals("files") && name.equals("report.txt") && job.polls >= 2) {
      String report = "Job " + job.id + "\n" + describe(job.inputs) + "\n"
          + job.outputs.get("Summary").get("value").get("features").get(0).get("attributes") + "\n";
      MapServer.send(ex, 200, "text/plain;charset=utf-8", report.getBytes(StandardCharsets.UTF_8));
      return null;
    }
    return LocatorHandler.error(400, "Unable to complete operation: no " + rest[3] + " " + name);
  }

  private static String status(Job job, String status) {
    ObjectNode s = JSON.createObjectNode();
    s.put("jobId", job.id);
    s.put("jobStatus", status);
    if (status.equals("esriJobSucceeded")) {
      ObjectNode results = s.putObject("results");
      for (String name : job.outputs.keySet())
        results.putObject(name).put("paramUrl", "results/" + name);
    }
    ObjectNode inputs = s.putObject("inputs");
    for (String name : job.inputs.keySet())
      inputs.putObject(name).put("paramUrl", "inputs/" + name);
    s.put("messages", job.messages);
    return s.toString();
  }

  private static void message(ArrayNode messages, String text) {
    ObjectNode m = messages.addObject();
    m.put("type", INFO);
    m.put("description", text);
  }

  private static String describe(Map<String, ObjectNode> inputs) {
    StringBuilder b = new StringBuilder();
    for (ObjectNode in : inputs.values())
      b.append(b.length() == 0 ? "" : ", ").append(in.get("paramName").getTextValue()).append('=')
          .append(in.get("value"));
    return b.toString();
  }

  /** The inputs of the task as {paramName, dataType, value}, defaults filled in. */
  private static Map<String, ObjectNode> inputs(JsonNode task, Map<String, String> p) throws IOException {
    Map<String, ObjectNode> inputs = new LinkedHashMap<String, ObjectNode>();
    for (JsonNode param : task.get("parameters")) {
      if (!param.get("direction").getTextValue().endsWith("Input"))
        continue;
      String name = param.get("name").getTextValue();
      String type = param.get("dataType").getTextValue();
      String text = p.get(name);
      JsonNode value;
      if (text == null || text.isEmpty()) {
        if (param.get("parameterType").getTextValue().endsWith("Required"))
          throw new IllegalArgumentException("Parameter '" + name + "' is required.");
        value = param.get("defaultValue");
      } else if (type.equals("GPString")) {
        value = JSON.getNodeFactory().textNode(text);
      } else if (type.equals("GPBoolean")) {
        value = JSON.getNodeFactory().booleanNode(Boolean.parseBoolean(text));
      } else {
        try {
          value = JSON.readTree(text);
        } catch (IOException e) {
          throw new IllegalArgumentException("Invalid value for parameter '" + name + "'.");
        }
      }
      inputs.put(name, parameter(name, type, value));
    }
    return inputs;
  }

  private static ObjectNode parameter(String name, String type, JsonNode value) {
    ObjectNode o = JSON.createObjectNode();
    o.put("paramName", name);
    o.put("dataType", type);
    o.put("value", value);
    return o;
  }

  /** Computes the outputs of the task from its inputs. */
  private static Map<String, ObjectNode> run(JsonNode task, Map<String, ObjectNode> in, JsonNode data, String jobId) {
    Map<String, ObjectNode> out = new LinkedHashMap<String, ObjectNode>();
    JsonNode units = data.get("units");
    if (task.get("name").getTextValue().equals("Calculate")) {
      long times = value(in, "Times").getLongValue();
      double result = value(in, "Value").getDoubleValue() * times * (value(in, "Negate").getBooleanValue() ? -1 : 1);
      JsonNode distance = value(in, "Distance");
      ObjectNode meters = JSON.createObjectNode();
      meters.put("distance", distance.get("distance").getDoubleValue() * factor(units, distance));
      meters.put("units", "esriMeters");
      out.put("Result", parameter("Result", "GPDouble", JSON.getNodeFactory().numberNode(result)));
      out.put("Rounded", parameter("Rounded", "GPLong", JSON.getNodeFactory().numberNode(Math.round(result))));
      out.put("Text", parameter("Text", "GPString",
          JSON.getNodeFactory().textNode(value(in, "Label").getTextValue() + ": " + result)));
      out.put("Positive", parameter("Positive", "GPBoolean", JSON.getNodeFactory().booleanNode(result > 0)));
      out.put("End", parameter("End", "GPDate",
          JSON.getNodeFactory().numberNode(value(in, "Start").getLongValue() + times * 86400000L)));
      out.put("Meters", parameter("Meters", "GPLinearUnit", meters));
      return out;
    }
    JsonNode points = value(in, "Points");
    JsonNode sr = points.get("spatialReference");
    boolean degrees = sr != null && sr.has("wkid") && sr.get("wkid").getIntValue() == 4326;
    double d = value(in, "Distance").get("distance").getDoubleValue() * factor(units, value(in, "Distance"));
    ObjectNode buffers = JSON.createObjectNode();
    buffers.put("geometryType", "esriGeometryPolygon");
    if (sr != null)
      buffers.put("spatialReference", sr);
    ArrayNode features = buffers.putArray("features");
    double area = 0;
    for (JsonNode f : points.path("features")) {
      JsonNode g = f.get("geometry");
      double x = g.get("x").getDoubleValue(), y = g.get("y").getDoubleValue();
      // Each buffer is a square with half-side d around the point, not the round polygon a real
      // buffer gives. For WGS84 input, d is turned into degrees with a flat 111320 meters per
      // degree and widened by 1/cos(latitude) along x. TotalArea adds up these squares in the
      // input's own units.
      double dy = degrees ? d / 111320 : d, dx = degrees ? dy / Math.cos(Math.toRadians(y)) : d;
      ObjectNode buffer = features.addObject();
      ObjectNode attributes = buffer.putObject("attributes");
      if (f.has("attributes"))
        attributes.putAll((ObjectNode) f.get("attributes"));
      attributes.put("BUFF_DIST", d);
      ArrayNode ring = buffer.putObject("geometry").putArray("rings").addArray();
      double[][] corners = {{x - dx, y - dy}, {x - dx, y + dy}, {x + dx, y + dy}, {x + dx, y - dy}, {x - dx, y - dy}};
      for (double[] c : corners) {
        ArrayNode xy = ring.addArray();
        xy.add(c[0]);
        xy.add(c[1]);
      }
      area += 4 * dx * dy;
    }
    ObjectNode summary = JSON.createObjectNode();
    ObjectNode row = summary.putArray("features").addObject().putObject("attributes");
    row.put("Count", features.size());
    row.put("TotalArea", area);
    String files = MapServer.base() + "/arcgis/rest/services/GP/Sample/GPServer/Buffer/jobs/" + jobId + "/files/";
    ObjectNode report = JSON.createObjectNode();
    report.put("url", files + "report.txt");
    ObjectNode raster = JSON.createObjectNode();
    raster.put("url", files + "buffers.tif");
    raster.put("format", "tif");
    out.put("Buffers", parameter("Buffers", "GPFeatureRecordSetLayer", buffers));
    out.put("Summary", parameter("Summary", "GPRecordSet", summary));
    out.put("Report", parameter("Report", "GPDataFile", report));
    out.put("Raster", parameter("Raster", "GPRasterDataLayer", raster));
    return out;
  }

  private static JsonNode value(Map<String, ObjectNode> in, String name) {
    return in.get(name).get("value");
  }

  private static double factor(JsonNode units, JsonNode linearUnit) {
    JsonNode f = units.get(linearUnit.path("units").getTextValue());
    if (f == null)
      throw new IllegalArgumentException("Unknown units " + linearUnit.path("units"));
    return f.getDoubleValue();
  }

  /** The map image of a feature set: the sample map service's export of its extent. */
  private static ObjectNode mapImage(JsonNode featureSet) {
    double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
    for (JsonNode f : featureSet.path("features"))
      for (JsonNode c : f.get("geometry").get("rings").get(0)) {
        xmin = Math.min(xmin, c.get(0).getDoubleValue());
        xmax = Math.max(xmax, c.get(0).getDoubleValue());
        ymin = Math.min(ymin, c.get(1).getDoubleValue());
        ymax = Math.max(ymax, c.get(1).getDoubleValue());
      }
    ObjectNode image = JSON.createObjectNode();
    String bbox = xmin + "," + ymin + "," + xmax + "," + ymax;
    image.put("href", MapServer.base() + "/arcgis/rest/services/SampleWorld/MapServer/export?f=image&size=400,400&bbox=" + bbox);
    image.put("width", 400);
    image.put("height", 400);
    ObjectNode extent = image.putObject("extent");
    extent.put("xmin", xmin);
    extent.put("ymin", ymin);
    extent.put("xmax", xmax);
    extent.put("ymax", ymax);
    if (featureSet.has("spatialReference"))
      extent.put("spatialReference", featureSet.get("spatialReference"));
    return image;
  }
}
