/*
 * Keeps an axis-aligned box as four double bounds that start as NumberUtils.NAN, so a fresh
 * envelope is empty until setCoords, merge or a coordinate constructor fills it. Bounds are stored
 * exactly as given, and only normalize reorders them. Multi-vertex geometries grow an envelope
 * point by point through merge to answer queryEnvelope. Equality and hashing treat every empty
 * envelope as one value.
 */
package com.esri.core.geometry;

/**
 * An axis-aligned rectangle. An empty envelope has NaN coordinates.
 */
public final class Envelope extends Geometry {

  private static final long serialVersionUID = 1L;

  double xmin = NumberUtils.NAN;

  double ymin = NumberUtils.NAN;

  double xmax = NumberUtils.NAN;

  double ymax = NumberUtils.NAN;

  /** Creates an empty envelope. */
  public Envelope() {
  }

  /** Creates an empty envelope of the given description. */
  public Envelope(Object description) {
  }

  /**
   * No ordering is enforced: new Envelope(5, 0, 1, 3) keeps xmin 5 and xmax 1, giving a width of
   * -4 until normalize runs.
   */
  public Envelope(double xmin, double ymin, double xmax, double ymax) {
    setCoords(xmin, ymin, xmax, ymax);
  }

  /** Creates an envelope of the given size around center. */
  public Envelope(Point center, double width, double height) {
    // Half the size goes each way: center (10, 20), width 4 and height 2 give (8, 19, 12, 21).
    setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
        center.getY() + height / 2);
  }

  /** Sets the four bounds as given (see {@link #normalize()}). */
  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
  }

  public void setEmpty() {
    setCoords(NumberUtils.NAN, NumberUtils.NAN, NumberUtils.NAN, NumberUtils.NAN);
  }

  public double getXMin() {
    return xmin;
  }

  public double getYMin() {
    return ymin;
  }

  public double getXMax() {
    return xmax;
  }

  public double getYMax() {
    return ymax;
  }

  public double getWidth() {
    return xmax - xmin;
  }

  public double getHeight() {
    return ymax - ymin;
  }

  public Point getCenter() {
    return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
  }

  public Point getLowerLeft() {
    return new Point(xmin, ymin);
  }

  public Point getUpperRight() {
    return new Point(xmax, ymax);
  }

  public Point getUpperLeft() {
    return new Point(xmin, ymax);
  }

  public Point getLowerRight() {
    return new Point(xmax, ymin);
  }

  /**
   * Tells whether this envelope and the other one overlap (touching counts). Neither is changed.
   */
  public boolean intersect(Envelope other) {
    if (isEmpty() || other == null || other.isEmpty())
      return false;
    // Inclusive comparisons make edges that only touch count, e.g. x ranges [0, 1] and [1, 2]
    // share x = 1.
    return xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax && other.ymin <= ymax;
  }

  /** Enlarges this envelope to hold the point. */
  void merge(double x, double y) {
    // An empty envelope has no bounds to widen, so the first point becomes a zero-size box at that
    // point; later points only stretch it.
    if (isEmpty()) {
      setCoords(x, y, x, y);
      return;
    }
    xmin = Math.min(xmin, x);
    ymin = Math.min(ymin, y);
    xmax = Math.max(xmax, x);
    ymax = Math.max(ymax, y);
  }

  /** Swaps the bounds where min is greater than max. */
  public void normalize() {
    // For example, (5, 0, 1, 3) becomes (1, 0, 5, 3); y is already ordered and is left alone.
    if (xmin > xmax) {
      double t = xmin;
      xmin = xmax;
      xmax = t;
    }
    if (ymin > ymax) {
      double t = ymin;
      ymin = ymax;
      ymax = t;
    }
  }

  public void queryEnvelope2D(Envelope2D env) {
    // Copies the raw bounds, including unordered or NAN ones, with no emptiness check.
    env.xmin = xmin;
    env.ymin = ymin;
    env.xmax = xmax;
    env.ymax = ymax;
  }

  @Override
  public Type getType() {
    return Type.Envelope;
  }

  @Override
  public int getDimension() {
    return 2;
  }

  @Override
  public boolean isEmpty() {
    return NumberUtils.isNaN(xmin) || NumberUtils.isNaN(ymin) || NumberUtils.isNaN(xmax)
        || NumberUtils.isNaN(ymax);
  }

  @Override
  public void queryEnvelope(Envelope env) {
    env.setCoords(xmin, ymin, xmax, ymax);
  }

  @Override
  public Geometry createInstance() {
    return new Envelope();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Envelope))
      return false;
    Envelope o = (Envelope) other;
    // Two empty envelopes are equal whichever bounds are NAN, and an empty one never equals a
    // filled one.
    if (isEmpty() || o.isEmpty())
      return isEmpty() == o.isEmpty();
    return xmin == o.xmin && ymin == o.ymin && xmax == o.xmax && ymax == o.ymax;
  }

  @Override
  public int hashCode() {
    // All empty envelopes share one hash, matching equals, which treats them as one value.
    if (isEmpty())
      return NumberUtils.hashInt(0);
    // equals compares with ==, under which -0.0 equals 0.0, so the hash must not tell them apart.
    int h = NumberUtils.hashDouble(xmin + 0.0); // + 0.0 makes -0.0 hash as 0.0
    h = NumberUtils.combineHashDouble(h, ymin + 0.0);
    h = NumberUtils.combineHashDouble(h, xmax + 0.0);
    return NumberUtils.combineHashDouble(h, ymax + 0.0);
  }

  @Override
  public String toString() {
    return "Envelope [xmin=" + xmin + ", ymin=" + ymin + ", xmax=" + xmax + ", ymax=" + ymax + "]";
  }
}
