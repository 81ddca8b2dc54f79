/*
 * Holds four public bounds with no checks or emptiness rule; width and height are plain
 * differences, negative when the bounds are unordered.
 */
package com.esri.core.geometry;

/**
 * A plain rectangle of doubles.
 */
public final class Envelope2D {

  public double xmin;

  public double ymin;

  public double xmax;

  public double ymax;

  public Envelope2D() {
  }

  public double getWidth() {
    return xmax - xmin;
  }

  public double getHeight() {
    return ymax - ymin;
  }
}
