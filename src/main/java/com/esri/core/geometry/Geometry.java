package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base class of all geometries. Coordinates are two-dimensional (x, y).
 */
public abstract class Geometry implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kinds of geometry. {@link #value()} gives the numeric code of each kind.
   */
  public enum Type {
    Unknown(0), Point(33), Line(322), Envelope(197), MultiPoint(550), Polyline(1607), Polygon(1736);

    private final int mValue;

    Type(int value) {
      mValue = value;
    }

    /** The numeric code of the kind, e.g. 1736 for Polygon. */
    public int value() {
      return mValue;
    }
  }

  /** The shared vertex description: every geometry here holds x and y only. */
  static final Object XY_DESCRIPTION = new Object();

  Geometry() {
  }

  public abstract Type getType();

  /**
   * Topological dimension: 0 for points, 1 for lines, 2 for areas.
   */
  public abstract int getDimension();

  public abstract boolean isEmpty();

  /**
   * Writes the bounding box of this geometry into env (empty for an empty geometry).
   */
  public abstract void queryEnvelope(Envelope env);

  /**
   * Returns a new empty geometry of the same type.
   */
  public abstract Geometry createInstance();

  /**
   * Returns the vertex description, which the constructors taking a description accept.
   */
  public Object getDescription() {
    return XY_DESCRIPTION;
  }

  /**
   * Tells whether the type code is that of a segment.
   */
  public static boolean isSegment(int type) {
    return type == Type.Line.value();
  }

  void beforeAttributeChange(int semantics) {
  }

  void afterAttributeChange(int semantics) {
  }
}
