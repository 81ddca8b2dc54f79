/*
 * Stores a point as two doubles, where NaN in either coordinate means empty. Equality, hashing and
 * the envelope treat every empty point alike, whatever its other coordinate holds.
 */
package com.esri.core.geometry;

/**
 * A point with x and y. An empty point has NaN coordinates.
 */
public final class Point extends Geometry {

  private static final long serialVersionUID = 1L;

  double x = NumberUtils.NAN;

  double y = NumberUtils.NAN;

  /** Creates an empty point. */
  public Point() {
  }

  /** Creates an empty point of the given description. */
  public Point(Object description) {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public void setX(double x) {
    this.x = x;
  }

  public void setY(double y) {
    this.y = y;
  }

  /** Sets both coordinates. */
  public void setXY(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns an independent copy. */
  public Point copy() {
    return new Point(x, y);
  }

  @Override
  public Type getType() {
    return Type.Point;
  }

  @Override
  public int getDimension() {
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return NumberUtils.isNaN(x) || NumberUtils.isNaN(y);
  }

  @Override
  public void queryEnvelope(Envelope env) {
    // A non-empty point gives a zero-size envelope whose min and max are the point itself.
    if (isEmpty())
      env.setEmpty();
    else
      env.setCoords(x, y, x, y);
  }

  @Override
  public Geometry createInstance() {
    return new Point();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Point))
      return false;
    Point o = (Point) other;
    // Any two empty points are equal, whatever their other coordinate; exact comparison treats
    // -0.0 as equal to 0.0.
    if (isEmpty() || o.isEmpty())
      return isEmpty() == o.isEmpty();
    return x == o.x && y == o.y;
  }

  @Override
  public int hashCode() {
    // Every empty point gets this one hash, as equals requires.
    if (isEmpty())
      return NumberUtils.hashInt(0);
    return NumberUtils.combineHashDouble(NumberUtils.hashDouble(x + 0.0), y + 0.0); // + 0.0 makes -0.0 hash as 0.0
  }

  @Override
  public String toString() {
    return "Point [x=" + x + ", y=" + y + "]";
  }
}
