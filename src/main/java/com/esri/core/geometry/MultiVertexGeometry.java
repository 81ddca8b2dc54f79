/*
 * Stores every point as an x, y pair in one growable array, with mPointCount marking how much of
 * it is in use. Point access copies coordinates into or out of Point objects after a range check.
 * The envelope and the hash are built by walking the used pairs in order.
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Base class of MultiPoint and MultiPath: the x, y of each point kept in one array.
 */
abstract class MultiVertexGeometry extends PointSequenceGeometry {

  private static final long serialVersionUID = 1L;

  /** x, y of each point, in order. */
  double[] mXY = new double[0];

  /**
   * Number of points in use; their pairs fill the first 2 * mPointCount slots of mXY, and the rest
   * is spare capacity.
   */
  int mPointCount;

  void addXY(double x, double y) {
    // Grows to twice the length plus 8: an empty array becomes 8 slots (four points), and the
    // fifth point grows it to 24.
    if (2 * mPointCount + 2 > mXY.length)
      mXY = Arrays.copyOf(mXY, mXY.length * 2 + 8);
    mXY[2 * mPointCount] = x;
    mXY[2 * mPointCount + 1] = y;
    mPointCount++;
  }

  @Override
  public int getPointCount() {
    return mPointCount;
  }

  @Override
  public Point getPoint(int pointIndex) {
    // Returns a new Point on each call, so changing it leaves the stored coordinates alone;
    // setPoint is needed to write changes back.
    Point pt = new Point();
    readPoint(pointIndex, pt);
    return pt;
  }

  @Override
  public void setPoint(int pointIndex, Point pt) {
    writePoint(pointIndex, pt);
  }

  @Override
  void readPoint(int ipoint, Point pt) {
    if (ipoint < 0 || ipoint >= mPointCount)
      throw new IndexOutOfBoundsException();
    pt.setXY(mXY[2 * ipoint], mXY[2 * ipoint + 1]);
  }

  @Override
  void writePoint(int ipoint, Point pt) {
    if (ipoint < 0 || ipoint >= mPointCount)
      throw new IndexOutOfBoundsException();
    mXY[2 * ipoint] = pt.getX();
    mXY[2 * ipoint + 1] = pt.getY();
  }

  @Override
  PointData getPointData(int pointIndex) {
    return new PointData();
  }

  @Override
  void setPointData(int pointIndex, PointData data) {
  }

  @Override
  void updatePointData(int pointIndex, PointData dataUpdate) {
  }

  @Override
  PointDataEx getPointDataEx(int pointIndex) {
    return new PointDataEx();
  }

  @Override
  void setPointDataEx(int pointIndex, PointDataEx data) {
  }

  @Override
  void copyPoints(Point[] arr) {
    // Fills at most min(arr.length, point count) entries; any further entries of a longer array
    // keep what they held.
    for (int i = 0; i < arr.length && i < mPointCount; i++)
      arr[i] = getPoint(i);
  }

  @Override
  void copyPointDataArray(PointData[] arr) {
    for (int i = 0; i < arr.length; i++)
      arr[i] = new PointData();
  }

  @Override
  void copyExtraPointDataArray(PointDataEx[] arr) {
    for (int i = 0; i < arr.length; i++)
      arr[i] = new PointDataEx();
  }

  /** Semantics 0 is the position; coordIndex 0 is x, 1 is y. */
  @Override
  double getCoordinateValue(int semantics, int ipoint, int coordIndex) {
    if (semantics != 0 || coordIndex < 0 || coordIndex > 1 || ipoint >= mPointCount)
      throw new IllegalArgumentException();
    // Pairs are interleaved, so the y of point 3 is in slot 2 * 3 + 1 = 7.
    return mXY[2 * ipoint + coordIndex];
  }

  @Override
  int getCoordinateInt(int semantics, int ipoint, int coordIndex) {
    // The cast truncates toward zero: 2.9 reads as 2 and -2.9 as -2.
    return (int) getCoordinateValue(semantics, ipoint, coordIndex);
  }

  @Override
  void setCoordinateValue(int semantics, int ipoint, int coordIndex, double value) {
    if (semantics != 0 || coordIndex < 0 || coordIndex > 1 || ipoint >= mPointCount)
      throw new IllegalArgumentException();
    mXY[2 * ipoint + coordIndex] = value;
  }

  @Override
  void setCoordinateInt(int semantics, int ipoint, int coordIndex, int value) {
    setCoordinateValue(semantics, ipoint, coordIndex, value);
  }

  @Override
  public boolean isEmpty() {
    return mPointCount == 0;
  }

  @Override
  public void queryEnvelope(Envelope env) {
    // Starting empty makes a geometry with no points report an empty envelope; each pair then
    // widens it through merge.
    env.setEmpty();
    for (int i = 0; i < mPointCount; i++)
      env.merge(mXY[2 * i], mXY[2 * i + 1]);
  }

  @Override
  public int hashCode() {
    // Starts from the count and folds in every used coordinate in order, so point order matters
    // and spare capacity is ignored.
    int h = NumberUtils.hashInt(mPointCount);
    for (int i = 0; i < 2 * mPointCount; i++)
      h = NumberUtils.combineHashDouble(h, mXY[i]);
    return h;
  }
}
