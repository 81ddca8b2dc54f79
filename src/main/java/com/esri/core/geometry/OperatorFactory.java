package com.esri.core.geometry;

/**
 * Hands out operators by type.
 */
public abstract class OperatorFactory {

  /** Returns the operator of the type; an unsupported type throws IllegalArgumentException. */
  public abstract Operator getOperator(Operator.Type type);

  public abstract boolean isSupported(Operator.Type type);
}
