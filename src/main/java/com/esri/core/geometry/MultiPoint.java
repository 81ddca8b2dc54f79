/*
 * Collects points in insertion order in the coordinate array it inherits, reports dimension 0, and
 * compares two multipoints coordinate by coordinate.
 */
package com.esri.core.geometry;

/**
 * An unordered set of points.
 */
public final class MultiPoint extends MultiVertexGeometry {

  private static final long serialVersionUID = 1L;

  public MultiPoint() {
  }

  /**
   * The description is not used; the result is the same empty multipoint as the no-argument
   * constructor gives.
   */
  public MultiPoint(Object description) {
  }

  /** Adds a copy of the point's coordinates. */
  public void add(Point point) {
    add(point.getX(), point.getY());
  }

  public void add(double x, double y) {
    addXY(x, y);
  }

  @Override
  public Type getType() {
    return Type.MultiPoint;
  }

  @Override
  public int getDimension() {
    return 0;
  }

  @Override
  public Geometry createInstance() {
    return new MultiPoint();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof MultiPoint))
      return false;
    MultiPoint o = (MultiPoint) other;
    if (mPointCount != o.mPointCount)
      return false;
    // Compares position by position with Double.compare, so the same points in another order
    // differ and -0.0 differs from 0.0; spare array capacity is never read.
    for (int i = 0; i < 2 * mPointCount; i++)
      if (Double.compare(mXY[i], o.mXY[i]) != 0)
        return false;
    return true;
  }
}
