package com.esri.core.geometry;

/**
 * Registered under ImportFromWKB; nothing calls it.
 */
final class OperatorImportFromWKBLocal extends Operator {

  @Override
  public Type getType() {
    return Type.ImportFromWKB;
  }
}
