package com.esri.core.geometry;

/**
 * Writes a geometry and its spatial reference as JSON.
 */
public abstract class OperatorExportToJson extends Operator {

  @Override
  public Type getType() {
    return Type.ExportToJson;
  }

  /**
   * Returns one JSON value: the geometry object with a "spatialReference" member when sr has an
   * id or a text, or "null" for a null geometry.
   */
  public abstract String execute(SpatialReference sr, Geometry geometry);
}
