/*
 * Singleton lookup of operator implementations: a static map, filled once when the class loads,
 * ties each of seven Operator.Type values to one operator instance, and getOperator hands out that
 * same shared instance on every call.
 */
package com.esri.core.geometry;

import java.util.HashMap;

final class OperatorFactoryLocal extends OperatorFactory {

  private static final OperatorFactoryLocal INSTANCE = new OperatorFactoryLocal();
  private static HashMap<Operator.Type, Operator> operatorMap;

  private OperatorFactoryLocal() {
  }

  static {
    operatorMap = new HashMap<Operator.Type, Operator>();
    operatorMap.put(Operator.Type.ExportToJson, new OperatorExportToJsonLocal());
    operatorMap.put(Operator.Type.ImportMapGeometryFromJson, new OperatorImportFromJsonLocal());
    operatorMap.put(Operator.Type.ExportToESRIShape, new OperatorExportToESRIShapeLocal());
    operatorMap.put(Operator.Type.ImportFromESRIShape, new OperatorImportFromESRIShapeLocal());
    operatorMap.put(Operator.Type.DensifyByLength, new DensifyOperatorLocal());
    operatorMap.put(Operator.Type.ExportToWKB, new OperatorExportToWKBLocal());
    operatorMap.put(Operator.Type.ImportFromWKB, new OperatorImportFromWKBLocal());
  }

  public static OperatorFactoryLocal getInstance() {
    return INSTANCE;
  }

  @Override
  public final Operator getOperator(Operator.Type type) {
    // Types absent from the map raise IllegalArgumentException; callers can test with isSupported
    // first to avoid it.
    if (operatorMap.containsKey(type))
      return operatorMap.get(type);

    throw new IllegalArgumentException();
  }

  @Override
  public final boolean isSupported(Operator.Type type) {
    return operatorMap.containsKey(type);
  }
}
