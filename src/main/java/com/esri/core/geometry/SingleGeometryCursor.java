/*
 * Yields its one geometry on the first next call and null after it, dropping its reference once
 * handed out; the id is -1 before that call and 0 after.
 */
package com.esri.core.geometry;

/**
 * A cursor over one geometry, whose id is 0.
 */
public class SingleGeometryCursor extends GeometryCursor {

  private Geometry mGeometry;

  private int mIndex = -1;

  public SingleGeometryCursor(Geometry geometry) {
    mGeometry = geometry;
  }

  @Override
  public Geometry next() {
    if (mIndex >= 0)
      return null;
    mIndex = 0;
    Geometry g = mGeometry;
    mGeometry = null;
    return g;
  }

  @Override
  public int getGeometryID() {
    return mIndex;
  }
}
