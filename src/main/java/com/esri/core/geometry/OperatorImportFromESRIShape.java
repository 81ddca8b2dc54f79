package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Reads a geometry from shape bytes.
 */
public abstract class OperatorImportFromESRIShape extends Operator {

  @Override
  public Type getType() {
    return Type.ImportFromESRIShape;
  }

  /**
   * Reads the shape record that starts at the buffer's position (little-endian). Type.Unknown
   * gives the kind the record holds; another type converts to it. The flags select nothing.
   */
  public abstract Geometry execute(int importFlags, Geometry.Type type, ByteBuffer shapeBuffer);
}
