package com.esri.core.geometry;

/**
 * Hands out geometries one at a time.
 */
public abstract class GeometryCursor {

  /** Returns the next geometry, or null when there are no more. */
  public abstract Geometry next();

  /** Returns the id of the geometry last returned by next. */
  public abstract int getGeometryID();
}
