package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains Identify results from an Identify task.
 */
public class IdentifyResult implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The geometry of the Identify result (type specified by the geometryType
   * field.)
   */
  Geometry geometry;

  /**
   * The identified layer.
   */
  int layerId;

  /**
   * The name of the layer.
   */
  String layerName;

  /**
   * Value for raster data.
   */
  Object value;

  /**
   * The field name used to display the feature.
   */
  String displayFieldName;

  /**
   * The attributes for the feature.
   */
  Map<String, Object> attributes;

  /**
   * Instances come only from parse, which fills the fields. Anything absent from the JSON stays
   * null, and layerId stays 0.
   */
  IdentifyResult() {
  }

  /**
   * Returns the geometry of the Identify result (type specified by the
   * geometryType field.)
   */
  public Geometry getGeometry() {
    return geometry;
  }

  /**
   * Returns the identified layer.
   */
  public int getLayerId() {
    return layerId;
  }

  /**
   * Returns the name of the layer.
   */
  public String getLayerName() {
    return layerName;
  }

  /**
   * Returns value for raster data.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Returns the field name used to display the feature.
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  /**
   * Returns the attributes for the feature.
   */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * Expects the parser on the opening brace of one result object and leaves it on the matching
   * closing brace, so the caller's loop can move to the next element. Returns this so that
   * creating and parsing fit in one expression.
   */
  final IdentifyResult parse(JsonParser parser) throws Exception {
    if (!EsriJsonUtils.atObjectStart(parser)) {
      throw new EsriServiceException("This identify result cannot be parsed.");
    }

    // Parse through the ones that are known.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      final String name = parser.getCurrentName();
      // Moves from the field name onto its value.
      parser.nextToken();

      // Unknown fields are skipped. skipChildren passes over a whole nested object or array and
      // does nothing on a scalar.
      if ("layerId".equals(name)) {
        layerId = parser.getIntValue();
      } else if ("layerName".equals(name)) {
        layerName = parser.getText();
      } else if ("value".equals(name)) {
        // Raster values are kept as text, whatever their JSON type.
        value = parser.getText();
      } else if ("displayFieldName".equals(name)) {
        displayFieldName = parser.getText();
      } else if ("attributes".equals(name)) {
        final Map<String, Object> map = new HashMap<String, Object>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          final String currentName = parser.getCurrentName();
          parser.nextToken();
          // Attribute values are also stored as text, so a number arrives as the string "1200",
          // not as 1200.
          map.put(currentName, parser.getText());
        }
        attributes = map;
      } else if ("geometry".equals(name)) {
        geometry = EsriJsonUtils.readGeometry(parser);
      } else
        parser.skipChildren();
    }

    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
    result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
    result = prime * result + layerId;
    result = prime * result + ((layerName == null) ? 0 : layerName.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    IdentifyResult other = (IdentifyResult) obj;
    if (attributes == null) {
      if (other.attributes != null)
        return false;
    } else if (!attributes.equals(other.attributes))
      return false;
    if (displayFieldName == null) {
      if (other.displayFieldName != null)
        return false;
    } else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    if (geometry == null) {
      if (other.geometry != null)
        return false;
    } else if (!geometry.equals(other.geometry))
      return false;
    if (layerId != other.layerId)
      return false;
    if (layerName == null) {
      if (other.layerName != null)
        return false;
    } else if (!layerName.equals(other.layerName))
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

}
