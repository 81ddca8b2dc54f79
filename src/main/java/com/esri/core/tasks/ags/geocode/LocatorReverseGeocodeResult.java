/*
 * Parses a reverseGeocode response into a map of address parts and a point location.
 * ReverseGeocodeTask passes its parser straight into parse. equals and hashCode combine the
 * superclass result with that map.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ReverseGeocodeResult contains an address and the location
 */
public class LocatorReverseGeocodeResult extends LocatorResult
{
  /**
   * Filled only by parse. The getter returns this same map, so changes a caller makes to it change
   * the result itself.
   */
  HashMap<String, String> addressFields = new HashMap<String, String>();

  /**
   * Get the address corresponding to the location
   * @return The address for this location.
   */
  public Map<String, String> getAddressFields()
  {
    return addressFields;
  }

  static LocatorReverseGeocodeResult parse(JsonParser reader) throws Exception
  {
    LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
    // A parser that is already closed yields a result with an empty address map and no location
    // read.
    if (!reader.isClosed())
    {
      if (!EsriJsonUtils.atObjectStart(reader))
      {
        throw new EsriServiceException("This response cannot be parsed.");
      }

      while (reader.nextToken() != JsonToken.END_OBJECT)
      {
        String fieldName = reader.getCurrentName();
        reader.nextToken();

        if ("address".equals(fieldName))
        {
          // Each member of the nested address object is stored by name as its text, for example a
          // Street member becomes a Street entry; the loop stops at that object's END_OBJECT,
          // leaving the outer loop positioned for the next field.
          while (reader.nextToken() != JsonToken.END_OBJECT)
          {
            String attrib = reader.getCurrentName();
            reader.nextToken();
            result.addressFields.put(attrib, reader.getText());
          }
        }
        else if ("location".equals(fieldName))
        {
          // The parsed geometry is cast to Point, so the location value must describe a point.
          result.location = (Point) GeometryEngine.jsonToGeometry(reader).getGeometry();
        }
        else
        {
          // Skip an unrecognized field value
          reader.skipChildren();
        }
      }
    }

    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("LocatorReverseGeocodeResult [addressFields=");
    builder.append(addressFields);
    builder.append(", location=[");
    if (location != null)
    {
      builder.append(location.getX() + ", " + location.getY());
    }
    builder.append("]]");
    return builder.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((addressFields == null) ? 0 : addressFields.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // An exact class check keeps instances of other LocatorResult subclasses from comparing equal.
    if (getClass() != obj.getClass())
      return false;
    LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
    if (addressFields == null)
    {
      if (other.addressFields != null)
        return false;
    }
    else if (!addressFields.equals(other.addressFields))
      return false;
    return true;
  }
}
