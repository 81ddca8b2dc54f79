package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a geometry and its spatial reference from JSON.
 */
public abstract class OperatorImportFromJson extends Operator {

  @Override
  public Type getType() {
    return Type.ImportMapGeometryFromJson;
  }

  /**
   * Reads one geometry object, with the parser on its start (or before it), and leaves the parser
   * on its end. Type.Unknown tells the kind from the keys. A JSON null gives null.
   */
  public abstract MapGeometry execute(Geometry.Type type, JsonParser parser);
}
