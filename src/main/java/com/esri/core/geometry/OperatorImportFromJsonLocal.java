/*
 * Walks one JSON object field by field with a streaming parser, gathering each recognized member
 * into locals. It then takes the geometry type, given or inferred from the keys that appeared, and
 * builds the geometry from those values. Unknown members are skipped whole. addPart is also used
 * by the shape reader to turn flat x, y arrays into paths.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads point {"x","y"}, multipoint {"points"}, polyline {"paths"}, polygon {"rings"} and envelope
 * {"xmin","ymin","xmax","ymax"} objects, each with an optional "spatialReference".
 */
final class OperatorImportFromJsonLocal extends OperatorImportFromJson {

  @Override
  public MapGeometry execute(Geometry.Type type, JsonParser parser) {
    try {
      return read(type, parser);
    } catch (IOException e) {
      throw new GeometryException("invalid geometry JSON: " + e.getMessage());
    }
  }

  private static MapGeometry read(Geometry.Type type, JsonParser parser) throws IOException {
    // A fresh parser has no current token yet, so it is advanced once; a parser already on the
    // start token stays put.
    if (parser.getCurrentToken() == null)
      parser.nextToken();
    JsonToken token = parser.getCurrentToken();
    // End of input and a JSON null both give null rather than an empty geometry.
    if (token == null || token == JsonToken.VALUE_NULL)
      return null;
    if (token != JsonToken.START_OBJECT)
      throw new GeometryException("geometry JSON must be an object");

    // NaN marks a coordinate not read; the has flags record which keys appeared, since a present
    // key can still hold NaN.
    double x = NumberUtils.NAN, y = NumberUtils.NAN;
    double[] env = { NumberUtils.NAN, NumberUtils.NAN, NumberUtils.NAN, NumberUtils.NAN };
    ArrayList<double[]> points = null, paths = null, rings = null;
    boolean hasX = false, hasPoints = false, hasPaths = false, hasRings = false, hasEnv = false;
    SpatialReference sr = null;

    // Each branch consumes the whole field value, so the next nextToken lands on the following
    // field name or on the closing brace.
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("x".equals(name)) {
        hasX = true;
        x = readDouble(parser);
      } else if ("y".equals(name)) {
        y = readDouble(parser);
      } else if ("points".equals(name)) {
        hasPoints = true;
        points = readPath(parser);
      } else if ("paths".equals(name)) {
        hasPaths = true;
        paths = readPaths(parser);
      } else if ("rings".equals(name)) {
        hasRings = true;
        rings = readPaths(parser);
      } else if ("xmin".equals(name) || "ymin".equals(name) || "xmax".equals(name)
          || "ymax".equals(name)) {
        hasEnv = true;
        // Maps the key to its slot: xmin 0, ymin 1, xmax 2, ymax 3.
        int i = "xmin".equals(name) ? 0 : "ymin".equals(name) ? 1 : "xmax".equals(name) ? 2 : 3;
        env[i] = readDouble(parser);
      } else if ("spatialReference".equals(name)) {
        sr = SpatialReference.fromJson(parser);
      } else {
        parser.skipChildren();
      }
    }

    // Keys are checked in this order, so an object with both "x" and "rings" reads as a point; "y"
    // alone counts for nothing, and with no key the result has no geometry but keeps its spatial
    // reference.
    if (type == null || type == Geometry.Type.Unknown) {
      if (hasX)
        type = Geometry.Type.Point;
      else if (hasPoints)
        type = Geometry.Type.MultiPoint;
      else if (hasPaths)
        type = Geometry.Type.Polyline;
      else if (hasRings)
        type = Geometry.Type.Polygon;
      else if (hasEnv)
        type = Geometry.Type.Envelope;
      else
        return new MapGeometry(null, sr);
    }

    Geometry geometry;
    switch (type) {
    case Point:
      geometry = NumberUtils.isNaN(x) || NumberUtils.isNaN(y) ? new Point() : new Point(x, y);
      break;
    case MultiPoint:
      MultiPoint multiPoint = new MultiPoint();
      if (points != null)
        for (double[] p : points)
          multiPoint.add(p[0], p[1]);
      geometry = multiPoint;
      break;
    case Polyline:
    case Polygon:
      MultiPath multiPath = type == Geometry.Type.Polygon ? new Polygon() : new Polyline();
      // Rings are used whenever present, even when a Polyline was asked for, so their rings become
      // polyline paths.
      ArrayList<double[]> parts = hasRings ? rings : paths;
      if (parts != null)
        for (double[] part : parts)
          addPart(multiPath, part);
      geometry = multiPath;
      break;
    case Envelope:
      Envelope envelope = new Envelope();
      // Any missing or non-numeric bound leaves the envelope empty.
      if (!NumberUtils.isNaN(env[0]) && !NumberUtils.isNaN(env[1]) && !NumberUtils.isNaN(env[2])
          && !NumberUtils.isNaN(env[3]))
        envelope.setCoords(env[0], env[1], env[2], env[3]);
      geometry = envelope;
      break;
    default:
      throw new GeometryException("cannot read geometry of type " + type);
    }
    return new MapGeometry(geometry, sr);
  }

  /**
   * Adds a path of x, y pairs. A polygon ring drops the point that repeats its start.
   */
  static void addPart(MultiPath multiPath, double[] part) {
    // For the polygon part [0,0, 1,0, 1,1, 0,0], n is 4 and the last pair equals the first, so n
    // becomes 3 and the ring keeps three points; a polyline keeps all four.
    int n = part.length / 2;
    if (n == 0)
      return;
    if (multiPath instanceof Polygon && n > 1 && part[0] == part[2 * n - 2]
        && part[1] == part[2 * n - 1])
      n--;
    multiPath.startPath(part[0], part[1]);
    for (int i = 1; i < n; i++)
      multiPath.lineTo(part[2 * i], part[2 * i + 1]);
  }

  /** A number, or NaN for null or the text "NaN". */
  private static double readDouble(JsonParser parser) throws IOException {
    JsonToken token = parser.getCurrentToken();
    if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT)
      return parser.getDoubleValue();
    if (token == JsonToken.VALUE_STRING) {
      try {
        // Text such as "1.5" or "NaN" is parsed; text that does not parse gives NaN.
        return Double.parseDouble(parser.getText());
      } catch (NumberFormatException e) {
        return NumberUtils.NAN;
      }
    }
    // Nulls, booleans, arrays and objects give NaN; skipChildren passes over a whole array or
    // object and leaves a scalar as it is.
    parser.skipChildren();
    return NumberUtils.NAN;
  }

  /** Reads [[x,y,...],...] into one x, y pair per entry; z and m values are skipped. */
  private static ArrayList<double[]> readPath(JsonParser parser) throws IOException {
    ArrayList<double[]> points = new ArrayList<double[]>();
    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
      parser.skipChildren();
      return points;
    }
    while (parser.nextToken() == JsonToken.START_ARRAY) {
      double[] p = { NumberUtils.NAN, NumberUtils.NAN };
      int i = 0;
      // Only the first two numbers are kept; a shorter point keeps NaN in the missing slot, so [5]
      // gives x 5 and y NaN.
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        double v = readDouble(parser);
        if (i < 2)
          p[i] = v;
        i++;
      }
      points.add(p);
    }
    return points;
  }

  /** Reads [[[x,y],...],...] into one flat x, y array per path. */
  private static ArrayList<double[]> readPaths(JsonParser parser) throws IOException {
    ArrayList<double[]> paths = new ArrayList<double[]>();
    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
      parser.skipChildren();
      return paths;
    }
    while (parser.nextToken() == JsonToken.START_ARRAY) {
      ArrayList<double[]> points = readPath(parser);
      // Flattens one path: [[1,2],[3,4]] becomes {1,2,3,4}, the form addPart reads.
      double[] flat = new double[points.size() * 2];
      for (int i = 0; i < points.size(); i++) {
        flat[2 * i] = points.get(i)[0];
        flat[2 * i + 1] = points.get(i)[1];
      }
      paths.add(flat);
    }
    return paths;
  }
}
