package com.esri.core.geometry;

/**
 * The result of a proximity query: the nearest coordinate, its vertex index and its distance.
 */
public class Proximity2DResult {

  /** x and y of a coordinate. */
  static final class Coordinate {
    double a;

    double b;
  }

  /** The nearest coordinate. */
  final Coordinate a = new Coordinate();

  /** The vertex index. */
  int b;

  /** The distance. */
  double c;

  Proximity2DResult() {
  }

  public Point getCoordinate() {
    return new Point(a.a, a.b);
  }

  public int getVertexIndex() {
    return b;
  }

  public double getDistance() {
    return c;
  }
}
