/*
 * Pairs a geometry with its spatial reference in a mutable, serializable holder whose equality and
 * hash cover both parts and allow either part to be null.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with its spatial reference.
 */
public final class MapGeometry implements Serializable {

  private static final long serialVersionUID = 1L;

  private Geometry mGeometry;

  private SpatialReference mSpatialReference;

  public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
    mGeometry = geometry;
    mSpatialReference = spatialReference;
  }

  public Geometry getGeometry() {
    return mGeometry;
  }

  public SpatialReference getSpatialReference() {
    return mSpatialReference;
  }

  public void setGeometry(Geometry geometry) {
    mGeometry = geometry;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    mSpatialReference = spatialReference;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof MapGeometry))
      return false;
    MapGeometry o = (MapGeometry) other;
    // Each part is compared with its own equals, so distinct but equal geometries and references
    // match; two null parts count as equal.
    return (mGeometry == null ? o.mGeometry == null : mGeometry.equals(o.mGeometry))
        && (mSpatialReference == null ? o.mSpatialReference == null
            : mSpatialReference.equals(o.mSpatialReference));
  }

  @Override
  public int hashCode() {
    // A null part hashes as 0, which keeps the hash in step with the null-tolerant equals; both
    // parts feed the hash, so it changes whenever a setter replaces either one.
    int h = mGeometry == null ? 0 : mGeometry.hashCode();
    return NumberUtils.combineHash(h, mSpatialReference == null ? 0 : mSpatialReference.hashCode());
  }

  @Override
  public String toString() {
    return "MapGeometry [" + mGeometry + ", " + mSpatialReference + "]";
  }
}
