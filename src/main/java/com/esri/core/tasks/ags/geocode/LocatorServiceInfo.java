/*
 * Parses a geocode service description into the address input fields, candidate field lists, an
 * optional single-line address field, a spatial reference and locator properties. Locator.getInfo
 * feeds the service response into fromJson. fromJson walks the top-level object once, hands each
 * field descriptor to LocatorFieldInfo.parse and skips keys it does not know. The getters return
 * the live collections that fromJson filled.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LocatorServiceInfo
{
  private String serviceDescription;
  /**
   * The three field lists start empty and are only appended to by fromJson, so a response without
   * a given key leaves that list empty rather than null.
   */
  private List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();
  private List<LocatorFieldInfo> candidateFields = new ArrayList<LocatorFieldInfo>();
  private List<LocatorFieldInfo> intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
  /**
   * Stays null unless the response carries a singleLineAddressField object.
   */
  private LocatorFieldInfo singleLineAddressField = null;
  private SpatialReference spatialReference;
  private Map<String, String> locatorProperties = new HashMap<String, String>();

  public String getServiceDescription()
  {
    return serviceDescription;
  }

  public List<LocatorFieldInfo> getAddressFields()
  {
    return addressFields;
  }

  public LocatorFieldInfo getSingleLineAddressField()
  {
    return singleLineAddressField;
  }

  public List<LocatorFieldInfo> getCandidateFields()
  {
    return candidateFields;
  }

  public List<LocatorFieldInfo> getIntersectionCandidateFields()
  {
    return intersectionCandidateFields;
  }

  public SpatialReference getSpatialReference()
  {
    return spatialReference;
  }

  public Map<String, String> getLocatorProperties()
  {
    return locatorProperties;
  }

  public static LocatorServiceInfo fromJson(JsonParser reader) throws Exception
  {
    LocatorServiceInfo locatorServiceInfo = new LocatorServiceInfo();

    if (!EsriJsonUtils.atObjectStart(reader))
    {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    while (reader.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldName = reader.getCurrentName();
      // This moves to the value token. Every branch below must end on that value's last token, so
      // the next nextToken lands on the following field name or the closing END_OBJECT.
      reader.nextToken();

      if ("addressFields".equals(fieldName))
      {
        // Each step lands on an element's START_OBJECT, and LocatorFieldInfo.parse consumes it
        // through its END_OBJECT; with two elements there are two parse calls and the third step
        // reaches END_ARRAY.
        while (reader.nextToken() != JsonToken.END_ARRAY)
        {
          locatorServiceInfo.addressFields.add(LocatorFieldInfo.parse(reader));
        }
      }
      else if ("singleLineAddressField".equals(fieldName))
      {
        // This value is a single object rather than an array, so it is parsed once in place.
        locatorServiceInfo.singleLineAddressField = LocatorFieldInfo.parse(reader);
      }
      else if ("candidateFields".equals(fieldName))
      {
        while (reader.nextToken() != JsonToken.END_ARRAY)
        {
          locatorServiceInfo.candidateFields.add(LocatorFieldInfo.parse(reader));
        }
      }
      else if ("intersectionCandidateFields".equals(fieldName))
      {
        while (reader.nextToken() != JsonToken.END_ARRAY)
        {
          locatorServiceInfo.intersectionCandidateFields.add(LocatorFieldInfo.parse(reader));
        }
      }
      else if ("serviceDescription".equals(fieldName))
      {
        locatorServiceInfo.serviceDescription = reader.getText();
      }
      else if ("spatialReference".equals(fieldName))
      {
        locatorServiceInfo.spatialReference = SpatialReference.fromJson(reader);
      }
      else if ("locatorProperties".equals(fieldName))
      {
        // Each property of the nested object is stored as its text under its own name until that
        // object's END_OBJECT.
        while (reader.nextToken() != JsonToken.END_OBJECT)
        {
          String propName = reader.getCurrentName();
          reader.nextToken();
          locatorServiceInfo.locatorProperties.put(propName, reader.getText());
        }
      }
      else
      {
        // Skip an unrecognized field value
        reader.skipChildren();
      }
    }

    return locatorServiceInfo;
  }

  @Override
  public String toString()
  {
    // The output lists the collections, the description and the spatial reference;
    // singleLineAddressField is not included.
    StringBuilder builder = new StringBuilder();
    builder.append("GeocodeServiceInfo [addressFields=");
    builder.append(addressFields);
    builder.append(", candidateFields=");
    builder.append(candidateFields);
    builder.append(", intersectionCandidateFields=");
    builder.append(intersectionCandidateFields);
    builder.append(", locatorProperties=");
    builder.append(locatorProperties);
    builder.append(", serviceDescription=");
    builder.append(serviceDescription);
    builder.append(", spatialReference=");
    builder.append(spatialReference);
    builder.append("]");
    return builder.toString();
  }
}
