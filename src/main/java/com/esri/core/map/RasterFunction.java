package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A raster function an image service applies before it draws: the function name and its
 * arguments. Sent as the "renderingRule" request parameter.
 */
public class RasterFunction implements Serializable {

  private static final long serialVersionUID = 1L;

  String functionName;
  LinkedHashMap<String, Object> arguments = new LinkedHashMap<String, Object>();

  public RasterFunction() {
  }

  /**
   * Copies the template; the argument map is copied too.
   */
  public RasterFunction(RasterFunction template) {
    if (template != null) {
      functionName = template.functionName;
      arguments.putAll(template.arguments);
    }
  }

  public String getFunctionName() {
    return functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  /**
   * The live argument map, e.g. "Azimuth" to 215.0 for a "Hillshade" function.
   */
  public Map<String, Object> getArguments() {
    return arguments;
  }

  /**
   * The "renderingRule" request value, e.g. {"rasterFunction":"Hillshade","rasterFunctionArguments":{"Azimuth":215.0}}.
   */
  public String toJson() throws Exception {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    json.put("rasterFunction", functionName);
    if (!arguments.isEmpty())
      json.put("rasterFunctionArguments", arguments);
    return EsriJsonUtils.toJson(json);
  }

  @Override
  public int hashCode() {
    return 31 * ((functionName == null) ? 0 : functionName.hashCode()) + arguments.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    RasterFunction other = (RasterFunction) obj;
    return (functionName == null ? other.functionName == null
        : functionName.equals(other.functionName)) && arguments.equals(other.arguments);
  }

  @Override
  public String toString() {
    return "RasterFunction [functionName=" + functionName + ", arguments=" + arguments + "]";
  }
}
