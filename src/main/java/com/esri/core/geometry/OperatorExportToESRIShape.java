package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Writes a geometry as shape bytes.
 */
public abstract class OperatorExportToESRIShape extends Operator {

  @Override
  public Type getType() {
    return Type.ExportToESRIShape;
  }

  /**
   * Returns a little-endian heap buffer whose array is exactly the shape record. The flags select
   * nothing.
   */
  public abstract ByteBuffer execute(int exportFlags, Geometry geometry);
}
