/*
 * Supplies the open kind of MultiPath: its paths are not closed by default, its dimension is 1,
 * and createInstance gives an empty Polyline.
 */
package com.esri.core.geometry;

/**
 * A set of paths of connected lines.
 */
public final class Polyline extends MultiPath {

  private static final long serialVersionUID = 1L;

  public Polyline() {
  }

  public Polyline(Object description) {
  }

  @Override
  boolean isClosedByDefault() {
    return false;
  }

  @Override
  public Type getType() {
    return Type.Polyline;
  }

  @Override
  public int getDimension() {
    return 1;
  }

  @Override
  public Geometry createInstance() {
    return new Polyline();
  }
}
