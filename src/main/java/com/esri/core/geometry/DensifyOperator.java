/*
 * Abstract operator registered under Type.DensifyByLength; subclasses densify one geometry
 * directly or wrap a cursor so geometries are densified as they are read.
 */
package com.esri.core.geometry;

/**
 * Densifies the geometry by adding vertices.
 * 
 */
abstract class DensifyOperator extends Operator {

  DensifyOperator() {

  }

  @Override
  public Type getType() {
    return Type.DensifyByLength;
  }
  
  public abstract Geometry densifyGeometry(Geometry geometry, double max_segment_length,
      ProgressTracker progressTracker);
  
  public abstract GeometryCursor densifyCursor(GeometryCursor geometry, double max_segment_length);
}
