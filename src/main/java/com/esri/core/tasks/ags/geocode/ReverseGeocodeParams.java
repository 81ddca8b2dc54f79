/*
 * Builds the query map for a reverseGeocode request: location, then distance, then outSR unless it
 * is -1. When inSR is -1 the location is sent as bare coordinates; otherwise it is sent as point
 * JSON carrying that spatial reference.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

final class ReverseGeocodeParams extends TaskParameters
{

  private static final long serialVersionUID = 1L;

  public Point point;
  public double distance;
  public int inSR;
  public int outSR;

  @Override
  public final Map<String, String> generateRequestParams() throws Exception
  {
    Map<String, String> queryMap = new LinkedHashMap<String, String>();

    String point_str;
    if (inSR == -1)
    {
      // The coordinates are joined with a comma, for example x 10.5 and y 20.0 give "10.5,20.0".
      point_str = point.getX() + "," + point.getY();
    }
    else
    {

      point_str = GeometryEngine.geometryToJson(SpatialReference.create(inSR), point);
    }

    queryMap.put("location", point_str);

    // Distance is always sent; String.valueOf on a double keeps a decimal part, so 100 becomes
    // "100.0".
    queryMap.put("distance", String.valueOf(distance));

    if (outSR != -1)
    {
      queryMap.put("outSR", String.valueOf(outSR));
    }

    return queryMap;
  }

  @Override
  public final boolean validate()
  {
    return true;
  }

}
