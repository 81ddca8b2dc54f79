/*
 * Serializes each geometry kind into one JSON object through a Jackson generator writing to a
 * StringWriter. execute switches on the type and sends path kinds to writePaths and every
 * coordinate pair to writeXY. It then appends the spatial reference and closes the object. A Line
 * is wrapped in a one-segment Polyline; a type with no case throws GeometryException.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes geometries in the JSON forms that OperatorImportFromJsonLocal reads. Rings and closed
 * paths repeat their start point at the end; an empty point writes "x":null.
 */
final class OperatorExportToJsonLocal extends OperatorExportToJson {

  /**
   * One shared factory; each call creates its own generator and writer, so no per-call state is
   * kept here.
   */
  private static final JsonFactory FACTORY = new JsonFactory();

  @Override
  public String execute(SpatialReference sr, Geometry geometry) {
    if (geometry == null)
      return "null";
    StringWriter writer = new StringWriter();
    try {
      JsonGenerator g = FACTORY.createJsonGenerator(writer);
      g.writeStartObject();
      switch (geometry.getType()) {
      case Point:
        Point point = (Point) geometry;
        if (point.isEmpty()) {
          g.writeNullField("x");
        } else {
          g.writeNumberField("x", point.getX());
          g.writeNumberField("y", point.getY());
        }
        break;
      case MultiPoint:
        MultiPoint multiPoint = (MultiPoint) geometry;
        g.writeArrayFieldStart("points");
        // Reads the flat coordinate array directly: point i sits at 2*i and 2*i+1, so point 2 is
        // at indices 4 and 5.
        for (int i = 0; i < multiPoint.getPointCount(); i++)
          writeXY(g, multiPoint.mXY[2 * i], multiPoint.mXY[2 * i + 1]);
        g.writeEndArray();
        break;
      case Polyline:
      case Polygon:
        writePaths(g, (MultiPath) geometry);
        break;
      case Line:
        // A single segment is written as a one-path Polyline, so a Line comes out under "paths".
        Polyline polyline = new Polyline();
        polyline.addSegment((Segment) geometry, true);
        writePaths(g, polyline);
        break;
      case Envelope:
        Envelope envelope = (Envelope) geometry;
        if (envelope.isEmpty()) {
          g.writeNullField("xmin");
        } else {
          g.writeNumberField("xmin", envelope.getXMin());
          g.writeNumberField("ymin", envelope.getYMin());
          g.writeNumberField("xmax", envelope.getXMax());
          g.writeNumberField("ymax", envelope.getYMax());
        }
        break;
      default:
        throw new GeometryException("cannot write geometry of type " + geometry.getType());
      }
      // The member is written only when there is something to name: a positive id as "wkid",
      // otherwise the text as "wkt".
      if (sr != null && (sr.getID() > 0 || sr.getText() != null)) {
        g.writeObjectFieldStart("spatialReference");
        if (sr.getID() > 0)
          g.writeNumberField("wkid", sr.getID());
        else
          g.writeStringField("wkt", sr.getText());
        g.writeEndObject();
      }
      g.writeEndObject();
      // Closing the generator flushes its buffered output into the StringWriter, which toString
      // then reads.
      g.close();
    } catch (IOException e) {
      throw new GeometryException(e.getMessage());
    }
    return writer.toString();
  }

  private static void writePaths(JsonGenerator g, MultiPath multiPath) throws IOException {
    // Polygons go under "rings", any other MultiPath under "paths".
    g.writeArrayFieldStart(multiPath instanceof Polygon ? "rings" : "paths");
    for (int path = 0; path < multiPath.getPathCount(); path++) {
      g.writeStartArray();
      int start = multiPath.getPathStart(path);
      int end = start + multiPath.getPathSize(path);
      for (int i = start; i < end; i++)
        writeXY(g, multiPath.mXY[2 * i], multiPath.mXY[2 * i + 1]);
      // A ring stored with 4 points writes 5 pairs; the end > start check keeps an empty path from
      // reading a start point it does not have.
      if (multiPath.isClosedPath(path) && end > start)
        writeXY(g, multiPath.mXY[2 * start], multiPath.mXY[2 * start + 1]);
      g.writeEndArray();
    }
    g.writeEndArray();
  }

  private static void writeXY(JsonGenerator g, double x, double y) throws IOException {
    g.writeStartArray();
    g.writeNumber(x);
    g.writeNumber(y);
    g.writeEndArray();
  }
}
