/*
 * Implements densification by delegating to DensifyCursor: the cursor form wraps the input lazily,
 * while the single-geometry form wraps the geometry in a one-item cursor and returns its first
 * result.
 */
package com.esri.core.geometry;

final class DensifyOperatorLocal extends DensifyOperator {
  public DensifyOperatorLocal() {

  }
  
  public final GeometryCursor densifyCursor(GeometryCursor geometry, double max_segment_length) {
    // A length of zero or less raises IllegalArgumentException before any cursor is built.
    if (max_segment_length <= 0)
      throw new IllegalArgumentException();
    
    return new DensifyCursor(geometry, max_segment_length);
  }

  @Override
  public final Geometry densifyGeometry(Geometry geometry, double max_segment_length,
      ProgressTracker progressTracker) {
    SingleGeometryCursor singleCursor = new SingleGeometryCursor(geometry);
    
    if (max_segment_length <= 0)
      throw new IllegalArgumentException();
    
    DensifyCursor cursor = new DensifyCursor(singleCursor, max_segment_length);
    return cursor.next();
  }
}
