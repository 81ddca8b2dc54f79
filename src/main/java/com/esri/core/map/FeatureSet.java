package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A list of Graphic features. Also includes a SpatialReference and the type of
 * geometry contained in the Graphic features.
 */
public class FeatureSet implements Serializable {
  private static final long serialVersionUID = 1L;
  List<Graphic> graphics;
  List<Field> fields;
  Integer[] objectIds;
  String objectIdFieldName;
  SpatialReference spatialReference;
  String geometryType;
  String displayFieldName;
  /**
   * Not written by default serialization; writeObject and readObject carry it separately.
   */
  transient Map<String, Object> fieldAliases;

  /**
   * Returns an array of object IDs of the graphics. If none were parsed, they
   * are collected from the object ID field of the graphics' attributes.
   * 
   * @return feature object IDs.
   */
  public Integer[] getObjectIds() {
    // Computed once and cached: stays null unless both the object ID field name and graphics are
    // known, and is not recomputed after setGraphics. Only Integer values are collected; others
    // are skipped.
    if (objectIds == null) {
      if (objectIdFieldName != null && graphics != null) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Graphic g : graphics) {
          Map<String, Object> attrs = g.getAttributes();
          if (attrs != null) {
            Object id = attrs.get(objectIdFieldName);
            if (id != null) {
              if (id instanceof Integer)
                ids.add((Integer) id);
            }
          }
        }
        objectIds = ids.toArray(new Integer[0]);
      }
    }

    return objectIds;
  }

  /**
   * Returns the field name of the field containing the ID of the graphic.
   * 
   * @return objectIDs field name.
   */
  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  /**
   * Returns the feature array.
   * 
   * @return graphics contained in this feature set.
   */
  public Graphic[] getGraphics() {
    // Returns a new array on each call, but its elements are the same Graphic objects.
    if (this.graphics == null) {
      return null;
    }

    return this.graphics.toArray(new Graphic[0]);
  }

  /**
   * Set the graphics of the FeatureSet.
   * 
   * @param graphics
   */
  public void setGraphics(Graphic[] graphics) {
    // The list is backed by the caller's array, so later changes to that array show through; a
    // null array throws NullPointerException.
    this.graphics = Arrays.asList(graphics);
  }

  /**
   * Returns the spatial reference of the feature set.
   * 
   * @return spatial reference.
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Set the spatial reference information of the FeatureSet.
   * <p>
   * 
   * @param spatialReference SpatialReference
   */
  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  /**
   * Returns the geometry type of the features in the feature set,
   * 
   * @return geometry type.
   */

  public String getGeometryType() {
    return this.geometryType;
  }

  /**
   * Returns the field name to be used for display.
   * 
   * @return display field name.
   */
  public String getDisplayFieldName() {
    return this.displayFieldName;
  }

  /**
   * Returns the field aliases.
   * 
   * @return field aliases.
   */
  public Map<String, Object> getFieldAliases() {
    return fieldAliases;
  }
  
  /**
   * Returns a list of fields
   * @return List of fields
   */
  public List<Field> getFields(){
    return fields;
  }

  /**
   * Set a list of fields as the structure of the attributes of the
   * FeatureSet.
   * @param fields List of fields
   */
  public void setFields(List<Field> fields) {
    // Attribute types are converted only when fields are first set on a set that has none; later
    // calls just replace the list.
    if (fields != null)
      if (this.fields == null) {
        convertAttributeTypes(this, fields);
      }

    this.fields = fields;
  }

  /**
   * Create FeatureSet from JsonParser. Only maxResults of graphics will be
   * kept.
   * 
   * @param jp
   *          the parser
   * @param maxResults
   *          maximum number of results returned in the feature collection
   * @return FeatureSet
   * @throw Exception
   */
  public static FeatureSet fromJson(JsonParser jp, int maxResults) throws Exception {
    return fromJson(jp, false, maxResults);
  }

  /**
   * Create FeatureSet from JsonParser.
   * 
   * @param jp
   *          the parser
   * @return FeatureSet
   * @throw Exception
   */
  public static FeatureSet fromJson(JsonParser jp) throws Exception {
    return fromJson(jp, false, -1);
  }

  /**
   * Create FeatureSet from JsonParser.
   * 
   * @param jp
   *          the parser
   * @param graphicsHaveSpatialRef
   *          whether graphics are parsed with Graphic.fromJson
   * @return FeatureSet
   * @throw Exception
   */
  public static FeatureSet fromJson(JsonParser jp, boolean graphicsHaveSpatialRef)
      throws Exception {
    return fromJson(jp, graphicsHaveSpatialRef, -1);
  }

  /**
   * Create FeatureSet from JsonParser.
   *
   * @param jp
   *          the parser.
   * @param graphicsHaveSpatialRef
   *          whether graphics are parsed with Graphic.fromJson.
   * @param maxResults
   *          maximum number of results, a negative value means unbound
   * @return FeatureSet
   */
  public static FeatureSet fromJson(JsonParser jp, boolean graphicsHaveSpatialRef,
      int maxResults)
      throws Exception {
    FeatureSet obj = new FeatureSet();
    // current token should be {
    if (!EsriJsonUtils.atObjectStart(jp)) {
      return null;
    }

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value

      if ("spatialReference".equals(fieldName)) {
        obj.spatialReference = SpatialReference.fromJson(jp);
      } else if ("geometryType".equals(fieldName)) {
        obj.geometryType = jp.getText();
      } else if ("displayFieldName".equals(fieldName)) {
        obj.displayFieldName = jp.getText();
      } else if ("fieldAliases".equals(fieldName)) {
        obj.fieldAliases = new HashMap<String, Object>();
        EsriJsonUtils.parseMapFields(jp, obj.fieldAliases);
      } else if ("features".equals(fieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          obj.graphics = new ArrayList<Graphic>();

          // A negative maxResults keeps every feature; 0 keeps none.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            // if we are bounded by maxResults and we have that many results,
            // continue.
            if (maxResults >= 0 && obj.graphics.size() >= maxResults) {
              jp.skipChildren();
              continue;
            }

            if (graphicsHaveSpatialRef)
              obj.graphics.add(Graphic.fromJson(jp));
            else
              obj.graphics.add(EsriJsonUtils.readGraphic(jp));
          }
        }
      } else if ("fields".equals(fieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          obj.fields = new ArrayList<Field>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            Field f = Field.fromJson(jp);
            obj.fields.add(f);

            // find the field name of the oid field.
            if (Field.esriFieldTypeOID == f.getFieldType())
              obj.objectIdFieldName = f.getName();
          }
        }
      } else if ("objectIdFieldName".equals(fieldName)) {
        obj.objectIdFieldName = jp.getText();
      } else if ("objectIds".equalsIgnoreCase(fieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          ArrayList<Integer> ids = new ArrayList<Integer>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            ids.add(new Integer(jp.getIntValue()));
          }
          obj.objectIds = ids.toArray(new Integer[0]);
        }
      } else {
        jp.skipChildren();
      }
    }

    // Without a "fieldAliases" member, aliases are built from the fields, name to alias.
    if (obj.fieldAliases == null) {
      if (obj.fields != null) {
        obj.fieldAliases = new HashMap<String, Object>();
        for (Field f : obj.fields) {
          obj.fieldAliases.put(f.getName(), f.getAlias());
        }
      }
    }
    
    // Runs after the whole object is read, so "fields" and "features" may come in either order.
    convertAttributeTypes(obj, obj.getFields());
    return obj;
  }

  /**
   * Converts attribute values of double fields to Double and of integer
   * fields from Integer to Long.
   */
  private static void convertAttributeTypes(FeatureSet fs, List<Field> fields) {
    if (null == fs || null == fields)
      return;

    if(null == fs.getGraphics())
      return;
    
    if (fs.getGraphics().length > 0) {
      for (Field f : fields) {
        // Any non-Double value is parsed from its text, e.g. Integer 3 becomes 3.0 and "2.5"
        // becomes 2.5; text that is not a number throws NumberFormatException.
        if (f.getFieldType() == Field.esriFieldTypeDouble) {
          String fieldName = f.getName();
          for (Graphic g : fs.getGraphics()) {
            Object attributeValue = g.getAttributeValue(fieldName);
            if (attributeValue != null && !(attributeValue instanceof Double)) {
              g.putAttribute(fieldName,
                  Double.parseDouble(attributeValue.toString()));
            }
          }
        } else if (f.getFieldType() == Field.esriFieldTypeDate) {
          // convert the internal storage from Integer to Long.
        String fieldName = f.getName();
          for (Graphic g : fs.getGraphics()) {
            Object attributeValue = g.getAttributeValue(fieldName);
            // Only Integer values are widened, e.g. 7 becomes 7L; other types, including String,
            // are kept as they are.
            if (attributeValue != null && attributeValue instanceof Integer) {
              g.putAttribute(fieldName,
                  Long.parseLong(attributeValue.toString()));
            }
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    return "FeatureSet [displayFieldName=" + displayFieldName
        + ",\n geometryType=" + geometryType + ", spatialReference="
        + spatialReference + ",\n graphics="
        + Arrays.toString(getGraphics()) + "]";
  }

  /* write out fieldAliases */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    // The default fields come first and the aliases map second; readObject must read them in this
    // same order.
    stream.defaultWriteObject();
    EsriJsonUtils.writeMap(stream, fieldAliases);

  }

  private void readObject(ObjectInputStream stream) throws IOException,
      ClassNotFoundException {
    stream.defaultReadObject();

    // Read in the fieldAliases map
    fieldAliases = EsriJsonUtils.readMap(stream);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals; fields, object IDs and aliases play no part in either.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
    result = prime * result
        + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result
        + ((spatialReference == null) ? 0 : spatialReference.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FeatureSet other = (FeatureSet) obj;
    if (displayFieldName == null) {
      if (other.displayFieldName != null)
        return false;
    } else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    if (graphics == null) {
      if (other.graphics != null)
        return false;
    } else if (!graphics.equals(other.graphics))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    return true;
  }
}
