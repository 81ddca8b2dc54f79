/*
 * Chooses the record layout from the geometry type: points and multipoints are written directly,
 * envelopes and lines are first rebuilt as a one-path Polygon or Polyline, and every multipath
 * goes through write. Each buffer is sized exactly beforehand, so the record fills its backing
 * array, and the position is left at the end.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes shapefile records (little-endian): int type (1 point, 3 polyline, 5 polygon, 8
 * multipoint), then for all but points the bounding box, the part and point counts, the part
 * starts and the points. Rings and closed paths repeat their start point; an envelope is written
 * as a one-ring polygon and a line as a one-path polyline.
 */
final class OperatorExportToESRIShapeLocal extends OperatorExportToESRIShape {

  @Override
  public ByteBuffer execute(int exportFlags, Geometry geometry) {
    switch (geometry.getType()) {
    case Point: {
      Point point = (Point) geometry;
      // 4 bytes of type plus two 8-byte doubles.
      ByteBuffer buffer = allocate(20);
      buffer.putInt(1).putDouble(point.getX()).putDouble(point.getY());
      return buffer;
    }
    case MultiPoint: {
      MultiPoint multiPoint = (MultiPoint) geometry;
      int n = multiPoint.getPointCount();
      // 40 = 4 for the type + 32 for the box + 4 for the count, then 16 bytes for each x, y pair.
      ByteBuffer buffer = allocate(40 + 16 * n);
      buffer.putInt(8);
      putBox(buffer, geometry);
      buffer.putInt(n);
      for (int i = 0; i < 2 * n; i++)
        buffer.putDouble(multiPoint.mXY[i]);
      return buffer;
    }
    case Envelope: {
      Polygon polygon = new Polygon();
      // An empty envelope adds no path, giving a record with zero parts and zero points.
      polygon.addEnvelope((Envelope) geometry, false);
      return write(polygon, 5);
    }
    case Line: {
      Polyline polyline = new Polyline();
      polyline.addSegment((Segment) geometry, true);
      return write(polyline, 3);
    }
    case Polyline:
      return write((MultiPath) geometry, 3);
    case Polygon:
      return write((MultiPath) geometry, 5);
    default:
      throw new GeometryException("cannot write geometry of type " + geometry.getType());
    }
  }

  private static ByteBuffer write(MultiPath multiPath, int shapeType) {
    int parts = multiPath.getPathCount();
    int points = multiPath.getPointCount();
    // Closed non-empty paths get one extra point, so the header count matches the repeated start
    // point written below.
    for (int i = 0; i < parts; i++)
      if (multiPath.isClosedPath(i) && multiPath.getPathSize(i) > 0)
        points++;
    // 44 covers the type, box, part count and point count; e.g. a polygon built from an envelope
    // has 1 part and 4 + 1 points, so 44 + 4 + 80 = 128 bytes.
    ByteBuffer buffer = allocate(44 + 4 * parts + 16 * points);
    buffer.putInt(shapeType);
    putBox(buffer, multiPath);
    buffer.putInt(parts).putInt(points);
    int index = 0;
    for (int i = 0; i < parts; i++) {
      buffer.putInt(index);
      // Part starts count the points actually written, closing ones included: closed rings of 4
      // and 3 points start at 0 and 5.
      index += multiPath.getPathSize(i) + (multiPath.isClosedPath(i) ? 1 : 0);
    }
    double[] xy = multiPath.mXY;
    for (int path = 0; path < parts; path++) {
      int start = multiPath.getPathStart(path);
      int end = start + multiPath.getPathSize(path);
      for (int i = start; i < end; i++)
        buffer.putDouble(xy[2 * i]).putDouble(xy[2 * i + 1]);
      if (multiPath.isClosedPath(path) && end > start)
        buffer.putDouble(xy[2 * start]).putDouble(xy[2 * start + 1]);
    }
    return buffer;
  }

  private static void putBox(ByteBuffer buffer, Geometry geometry) {
    Envelope env = new Envelope();
    geometry.queryEnvelope(env);
    // An empty geometry gets an all-zero box in place of its bounds.
    if (env.isEmpty())
      buffer.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
    else
      buffer.putDouble(env.xmin).putDouble(env.ymin).putDouble(env.xmax).putDouble(env.ymax);
  }

  private static ByteBuffer allocate(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }
}
