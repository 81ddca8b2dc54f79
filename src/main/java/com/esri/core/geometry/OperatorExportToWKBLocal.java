package com.esri.core.geometry;

/**
 * Registered under ExportToWKB; nothing calls it.
 */
final class OperatorExportToWKBLocal extends Operator {

  @Override
  public Type getType() {
    return Type.ExportToWKB;
  }
}
