package com.esri.core.geometry;

/**
 * Thrown when a geometry operation is called wrongly or fails.
 */
public class GeometryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public GeometryException(String message) {
    super(message);
  }
}
