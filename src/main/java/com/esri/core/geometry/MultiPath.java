package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Base class of Polyline and Polygon: points grouped into paths.
 */
public abstract class MultiPath extends MultiVertexGeometry {

  private static final long serialVersionUID = 1L;

  /** Index of the first point of each path; the entry after the last path is mPointCount. */
  int[] mPathStarts = new int[] { 0 };

  int mPathCount;

  /** Whether each path ends with a closing segment (always so for a polygon). */
  boolean[] mClosed = new boolean[0];

  MultiPath() {
  }

  /** Starts a new path at a copy of the point's coordinates. */
  public void startPath(Point point) {
    startPath(point.getX(), point.getY());
  }

  public void startPath(double x, double y) {
    if (mPathCount + 2 > mPathStarts.length) {
      mPathStarts = Arrays.copyOf(mPathStarts, mPathStarts.length * 2 + 2);
      mClosed = Arrays.copyOf(mClosed, mPathStarts.length);
    }
    mPathCount++;
    mPathStarts[mPathCount] = mPointCount;
    mClosed[mPathCount - 1] = isClosedByDefault();
    addXY(x, y);
  }

  /** Adds a line from the last point to a copy of the point's coordinates. */
  public void lineTo(Point point) {
    lineTo(point.getX(), point.getY());
  }

  public void lineTo(double x, double y) {
    if (mPathCount == 0)
      throw new GeometryException("lineTo without startPath");
    addXY(x, y);
  }

  @Override
  void addXY(double x, double y) {
    super.addXY(x, y);
    mPathStarts[mPathCount] = mPointCount;
  }

  abstract boolean isClosedByDefault();

  /** Closes the last path with a line back to its start. */
  public void closePathWithLine() {
    if (mPathCount > 0)
      mClosed[mPathCount - 1] = true;
  }

  /** Closes every path with a line back to its start. */
  public void closeAllPaths() {
    for (int i = 0; i < mPathCount; i++)
      mClosed[i] = true;
  }

  /**
   * Adds the segment: a new path at its start when startNewPath is set (or there is no path),
   * then a line to its end.
   */
  public void addSegment(Segment segment, boolean startNewPath) {
    if (startNewPath || mPathCount == 0)
      startPath(segment.startX, segment.startY);
    lineTo(segment.endX, segment.endY);
  }

  /**
   * Adds the envelope as a closed path, clockwise from the lower left corner, or anticlockwise
   * when reverse is set.
   */
  public void addEnvelope(Envelope envelope, boolean reverse) {
    if (envelope.isEmpty())
      return;
    startPath(envelope.xmin, envelope.ymin);
    if (reverse) {
      lineTo(envelope.xmax, envelope.ymin);
      lineTo(envelope.xmax, envelope.ymax);
      lineTo(envelope.xmin, envelope.ymax);
    } else {
      lineTo(envelope.xmin, envelope.ymax);
      lineTo(envelope.xmax, envelope.ymax);
      lineTo(envelope.xmax, envelope.ymin);
    }
    closePathWithLine();
  }

  public int getPathCount() {
    return mPathCount;
  }

  public int getPathStart(int pathIndex) {
    return mPathStarts[pathIndex];
  }

  public int getPathSize(int pathIndex) {
    return mPathStarts[pathIndex + 1] - mPathStarts[pathIndex];
  }

  public boolean isClosedPath(int pathIndex) {
    return mClosed[pathIndex];
  }

  int getPathSegmentCount(int pathIndex) {
    int size = getPathSize(pathIndex);
    if (size < 2)
      return 0;
    return mClosed[pathIndex] ? size : size - 1;
  }

  public int getSegmentCount() {
    int n = 0;
    for (int i = 0; i < mPathCount; i++)
      n += getPathSegmentCount(i);
    return n;
  }

  public SegmentIterator querySegmentIterator() {
    return new SegmentIterator(this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (other == null || other.getClass() != getClass())
      return false;
    MultiPath o = (MultiPath) other;
    if (mPointCount != o.mPointCount || mPathCount != o.mPathCount)
      return false;
    for (int i = 0; i < mPathCount; i++)
      if (mPathStarts[i] != o.mPathStarts[i] || mClosed[i] != o.mClosed[i])
        return false;
    for (int i = 0; i < 2 * mPointCount; i++)
      if (Double.compare(mXY[i], o.mXY[i]) != 0)
        return false;
    return true;
  }
}
