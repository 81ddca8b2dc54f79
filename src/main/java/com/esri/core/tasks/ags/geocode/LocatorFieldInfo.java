package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class defines the information about the geocode service addresses field names.
 */
public class LocatorFieldInfo
{
  private String name;
  private String alias;
  private boolean required;
  private String type;

  /**
   * Get the name of the address field
   * @return Field name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the alias of the address field
   * @return Field alias
   */
  public String getAlias()
  {
    return alias;
  }

  /**
   * Indicate whether the field is required for a successful geocoding
   * @return true if the field is required, false otherwise
   */
  public boolean isRequired()
  {
    return required;
  }

  /**
   * Get the type of the field
   * @return Field type
   */
  public String getType()
  {
    return type;
  }

  /**
   * For Locator service
   * 
   * @param reader
   * @return parsed value
   * @throws Exception
   */
  static LocatorFieldInfo parse(JsonParser reader) throws Exception
  {
    // Throws EsriServiceException when atObjectStart rejects the current token.
    if (!EsriJsonUtils.atObjectStart(reader))
    {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    LocatorFieldInfo result = new LocatorFieldInfo();

    // The loop ends on this object's END_OBJECT. Callers iterating an array rely on that, so their
    // next nextToken reaches the next element or END_ARRAY.
    while (reader.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldName = reader.getCurrentName();
      reader.nextToken();

      if ("name".equals(fieldName))
      {
        result.name = reader.getText();
      }
      else if ("alias".equals(fieldName))
      {
        result.alias = reader.getText();
      }
      else if ("required".equals(fieldName))
      {
        // A field with no "required" key stays false.
        result.required = reader.getBooleanValue();
      }
      else if ("type".equals(fieldName))
      {
        result.type = reader.getText();
      }
      else
      {
        // Skip an unrecognized field value
        reader.skipChildren();
      }
    }

    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("LocatorFieldInfo [alias=");
    builder.append(alias);
    builder.append(", name=");
    builder.append(name);
    builder.append(", required=");
    builder.append(required);
    builder.append(", type=");
    builder.append(type);
    builder.append("]");
    return builder.toString();
  }
}
