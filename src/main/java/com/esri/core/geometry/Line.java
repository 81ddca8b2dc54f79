/*
 * Defines a straight segment by its start and end: queryCoord interpolates linearly between them,
 * and the length is their Euclidean distance.
 */
package com.esri.core.geometry;

/**
 * A straight line segment.
 */
public final class Line extends Segment {

  private static final long serialVersionUID = 1L;

  public Line() {
  }

  public Line(double x0, double y0, double x1, double y1) {
    setCoords(x0, y0, x1, y1);
  }

  @Override
  public void queryCoord(double t, Point pt) {
    // t = 0 gives the start, 1 the end and 0.5 the midpoint; values outside [0, 1] extend past the
    // ends.
    pt.setXY(startX + (endX - startX) * t, startY + (endY - startY) * t);
  }

  @Override
  public double calculateLength2D() {
    return Math.hypot(endX - startX, endY - startY);
  }

  @Override
  public Type getType() {
    return Type.Line;
  }

  @Override
  public Geometry createInstance() {
    return new Line();
  }
}
