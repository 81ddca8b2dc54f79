package com.esri.core.geometry;

/**
 * Walks the segments of a MultiPath path by path. A polygon's paths, and a closed polyline
 * path, end with the closing segment back to the path's start.
 */
public final class SegmentIterator {

  private final MultiPath mMultiPath;

  private int mPath = -1;

  private int mSegment;

  private int mSegmentCount;

  SegmentIterator(MultiPath multiPath) {
    mMultiPath = multiPath;
  }

  /** Moves to the next path; false when there is none. */
  public boolean nextPath() {
    if (mPath + 1 >= mMultiPath.getPathCount())
      return false;
    mPath++;
    mSegment = 0;
    mSegmentCount = mMultiPath.getPathSegmentCount(mPath);
    return true;
  }

  public boolean hasNextSegment() {
    return mPath >= 0 && mSegment < mSegmentCount;
  }

  /** Returns the next segment of the current path as a new Line. */
  public Segment nextSegment() {
    if (!hasNextSegment())
      throw new GeometryException("no more segments");
    int start = mMultiPath.getPathStart(mPath);
    int size = mMultiPath.getPathSize(mPath);
    int i0 = start + mSegment;
    int i1 = start + (mSegment + 1) % size;
    mSegment++;
    double[] xy = mMultiPath.mXY;
    return new Line(xy[2 * i0], xy[2 * i0 + 1], xy[2 * i1], xy[2 * i1 + 1]);
  }

  /** Tells whether the segment last returned closes its path. */
  public boolean isClosingSegment() {
    return mSegment == mSegmentCount && mMultiPath.isClosedPath(mPath)
        && mSegmentCount > 0;
  }
}
