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
 * The class represents a possible geocoding candidate based on the input address.
 */
public class LocatorGeocodeResult extends LocatorResult
{
  private String address;

  // score of this candidate.
  private int score;
  /**
   * Never null. Every value is stored as text, so numeric attributes arrive as their string form,
   * for example 87 becomes "87".
   */
  HashMap<String, String> attributes = new HashMap<String, String>();

  /**
   * Get the address corresponding to the candidate
   * @return The address for this candidate.
   */
  public String getAddress()
  {
    return address;
  }

  /**
   * Get the score of this candidate
   * @return Score for this candidate
   */
  public int getScore()
  {
    return score;
  }

  /**
   * Get fields for this candidate. For example "address", score, location
   * may be fields for this candidate.  Use the outFields parameter of
   * {@link Locator#geocode(java.util.Map addressFields, java.util.List outFields)}
   * to specify the fields for candidates
   * @return fields for this candidate
   */
  public Map<String, String> getAttributes()
  {
    return attributes;
  }

  @Override
  public int hashCode()
  {
    // spatialReference is left out of hashCode and equals, so candidates differing only in spatial
    // reference compare equal.
    int result = 31 + ((address == null) ? 0 : address.hashCode());
    result = 31 * result + ((attributes == null) ? 0 : attributes.hashCode());
    result = 31 * result + ((location == null) ? 0 : location.hashCode());
    result = 31 * result + score;
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
    if (address == null)
    {
      if (other.address != null)
        return false;
    }
    else if (!address.equals(other.address))
      return false;
    if (attributes == null)
    {
      if (other.attributes != null)
        return false;
    }
    else if (!attributes.equals(other.attributes))
      return false;
    if (location == null)
    {
      if (other.location != null)
        return false;
    }
    else if (!location.equals(other.location))
      return false;
    if (score != other.score)
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("GeocodeResult [address=");
    builder.append(address);
    builder.append(", location=[");
    if (location != null)
    {
      builder.append(location.getX() + ", " + location.getY());
    }
    builder.append("], score=");
    builder.append(score);
    builder.append(", attributes=");
    builder.append(attributes);
    builder.append(", spatialReference=");
    builder.append("[");
    if (spatialReference != null)
    {
      builder.append(spatialReference.getID());
      builder.append(",");
      builder.append(spatialReference.getText());
    }
    builder.append("]");
    builder.append("]");
    return builder.toString();
  }

  /**
   * For Locator service
   * 
   * @param reader
   * @return parsed value
   * @throws Exception
   */
  static LocatorGeocodeResult parse(JsonParser reader) throws Exception
  {
    // spatialReference is not set here. GeocodeTask assigns it from the response's top-level
    // field.
    if (!EsriJsonUtils.atObjectStart(reader))
    {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    LocatorGeocodeResult result = new LocatorGeocodeResult();
    while (reader.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldName = reader.getCurrentName();
      reader.nextToken();

      if ("address".equals(fieldName))
      {
        result.address = reader.getText();
      }
      else if ("location".equals(fieldName))
      {
        // The cast assumes the service sends a point geometry for "location".
        result.location = (Point) GeometryEngine.jsonToGeometry(reader).getGeometry();
      }
      else if ("score".equals(fieldName))
      {
        result.score = reader.getIntValue();
      }
      else if ("attributes".equals(fieldName))
      {
        // Reads flat name/value pairs only. The loop stops at the first END_OBJECT.
        while (reader.nextToken() != JsonToken.END_OBJECT)
        {
          String attrib = reader.getCurrentName();
          reader.nextToken();
          result.attributes.put(attrib, reader.getText());
        }
      }
      else
      {
        // Skip an unrecognized field value
        reader.skipChildren();
      }
    }

    return result;
  }
}
