package com.esri.core.geometry;

/**
 * Base class of the geometry operators that OperatorFactoryLocal hands out by type.
 */
public abstract class Operator {

  /**
   * The operator kinds.
   */
  public enum Type {
    ExportToJson, ImportMapGeometryFromJson, ExportToESRIShape, ImportFromESRIShape,
    DensifyByLength, ExportToWKB, ImportFromWKB
  }

  public abstract Type getType();
}
