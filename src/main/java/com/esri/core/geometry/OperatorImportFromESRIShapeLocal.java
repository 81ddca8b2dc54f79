/*
 * Parses one little-endian shape record into flat x, y pairs plus part start indices, then builds
 * the requested geometry from them. Type.Unknown picks the kind from the record type. Absolute
 * reads on a duplicate leave the caller's buffer position and byte order as they were.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the shapefile records that OperatorExportToESRIShapeLocal writes, and the Z and M
 * variants of their types (their extra values are skipped). A null shape (type 0) gives null for
 * Type.Unknown, else an empty geometry of the type asked for.
 */
final class OperatorImportFromESRIShapeLocal extends OperatorImportFromESRIShape {

  @Override
  public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer shapeBuffer) {
    ByteBuffer b = shapeBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    int p = b.position();
    int shapeType = b.getInt(p);
    // The last digit gives the base shape, so type 13 reads as 3, a polyline; type 31 is rejected
    // even though 31 % 10 is 1.
    int base = shapeType % 10;
    if (shapeType == 31 || (base != 1 && base != 3 && base != 5 && base != 8 && base != 0))
      throw new GeometryException("unsupported shape type " + shapeType);

    // the points of the record, and the index where each part starts
    double[] xy;
    int[] partStarts;
    if (base == 0) {
      xy = new double[0];
      partStarts = new int[0];
    } else if (base == 1) {
      xy = new double[] { b.getDouble(p + 4), b.getDouble(p + 12) };
      partStarts = new int[] { 0 };
    } else if (base == 8) {
      // The 32 bytes after the type are not read; the point count sits at offset 36 and the pairs
      // start at 40.
      int n = b.getInt(p + 36);
      xy = readXY(b, p + 40, n);
      partStarts = new int[] { 0 };
    } else {
      // Part count at 36, point count at 40, then one int start index per part, then the points;
      // with 2 parts the pairs begin at offset 52.
      int parts = b.getInt(p + 36);
      int n = b.getInt(p + 40);
      partStarts = new int[parts];
      for (int i = 0; i < parts; i++)
        partStarts[i] = b.getInt(p + 44 + 4 * i);
      xy = readXY(b, p + 44 + 4 * parts, n);
    }

    if (type == null || type == Geometry.Type.Unknown) {
      if (base == 0)
        return null;
      type = base == 1 ? Geometry.Type.Point : base == 8 ? Geometry.Type.MultiPoint
          : base == 3 ? Geometry.Type.Polyline : Geometry.Type.Polygon;
    }

    switch (type) {
    case Point:
      // A NaN x gives an empty point, and so does a null record, which has no pairs.
      return xy.length == 0 || NumberUtils.isNaN(xy[0]) ? new Point() : new Point(xy[0], xy[1]);
    case MultiPoint:
      MultiPoint multiPoint = new MultiPoint();
      for (int i = 0; i < xy.length / 2; i++)
        multiPoint.add(xy[2 * i], xy[2 * i + 1]);
      return multiPoint;
    case Envelope:
      Envelope envelope = new Envelope();
      for (int i = 0; i < xy.length / 2; i++)
        envelope.merge(xy[2 * i], xy[2 * i + 1]);
      return envelope;
    case Polyline:
    case Polygon:
      MultiPath multiPath = type == Geometry.Type.Polygon ? new Polygon() : new Polyline();
      for (int i = 0; i < partStarts.length; i++) {
        // Each part runs up to the next part's start, the last one to the end: starts {0, 3} over
        // 5 points give parts of 3 and 2 points.
        int end = i + 1 < partStarts.length ? partStarts[i + 1] : xy.length / 2;
        double[] part = new double[2 * (end - partStarts[i])];
        System.arraycopy(xy, 2 * partStarts[i], part, 0, part.length);
        OperatorImportFromJsonLocal.addPart(multiPath, part);
      }
      return multiPath;
    default:
      throw new GeometryException("cannot read geometry of type " + type);
    }
  }

  private static double[] readXY(ByteBuffer b, int offset, int n) {
    double[] xy = new double[2 * n];
    for (int i = 0; i < 2 * n; i++)
      xy[i] = b.getDouble(offset + 8 * i);
    return xy;
  }
}
