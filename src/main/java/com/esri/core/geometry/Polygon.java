package com.esri.core.geometry;

/**
 * A set of rings. Each ring closes back to its start; the closing point is not stored.
 */
public final class Polygon extends MultiPath {

  private static final long serialVersionUID = 1L;

  public Polygon() {
  }

  public Polygon(Object description) {
  }

  @Override
  boolean isClosedByDefault() {
    return true;
  }

  @Override
  public Type getType() {
    return Type.Polygon;
  }

  @Override
  public int getDimension() {
    return 2;
  }

  @Override
  public Geometry createInstance() {
    return new Polygon();
  }
}
