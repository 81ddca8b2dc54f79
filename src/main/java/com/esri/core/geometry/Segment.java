package com.esri.core.geometry;

/**
 * A segment from a start point to an end point.
 */
public abstract class Segment extends Geometry {

  private static final long serialVersionUID = 1L;

  double startX = NumberUtils.NAN;

  double startY = NumberUtils.NAN;

  double endX = NumberUtils.NAN;

  double endY = NumberUtils.NAN;

  Segment() {
  }

  void setCoords(double x0, double y0, double x1, double y1) {
    startX = x0;
    startY = y0;
    endX = x1;
    endY = y1;
  }

  public void queryStart(Point pt) {
    pt.setXY(startX, startY);
  }

  public void queryEnd(Point pt) {
    pt.setXY(endX, endY);
  }

  /**
   * Writes the point at parameter t (0 at the start, 1 at the end) into pt.
   */
  public abstract void queryCoord(double t, Point pt);

  /** Length of the segment in the plane. */
  public abstract double calculateLength2D();

  @Override
  public int getDimension() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return NumberUtils.isNaN(startX);
  }

  @Override
  public void queryEnvelope(Envelope env) {
    env.setEmpty();
    if (!isEmpty()) {
      env.merge(startX, startY);
      env.merge(endX, endY);
    }
  }
}
