/*
 * Holds the settings of one layer query and turns them into the name-to-value request map that
 * QueryFeatureSetTask sends. Query keeps one instance and forwards its getters and setters to it.
 * Setters store the given arrays and objects as they are, while the Query-copying constructor
 * clones the arrays and rebuilds the spatial references. Each optional setting is added to the map
 * only when set. maxFeatures is left out of the map, equals and hashCode; it is only read after
 * the reply arrives.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class QueryParameters extends TaskParameters {
  private static final long serialVersionUID = 1L;

  private QueryParameters(String url) {
    this.url = url;
  }

  public QueryParameters() {
  }

  /**
   * Registers the credentials for this URL with AuthBase; if that throws EsriSecurityException, no
   * object is created.
   */
  private QueryParameters(String url, UserCredentials cred) throws EsriSecurityException {
    this.url = url;
    AuthBase.registerCredentials(url, cred);
  }

  /**
   * Takes a snapshot of the Query. The outFields and objectIds arrays are cloned, so later edits
   * to the Query's arrays do not leak in. The geometry is shared by reference.
   */
  private QueryParameters(Query q) {
    where = q.getWhere();
    text = q.getText();

    geometry = q.getGeometry();
    spatialRelationship = q.getSpatialRelationship();
    outSpatialReference = copyReference(q.getOutSpatialReference());
    inSpatialReference = copyReference(q.getInSpatialReference());
    returnGeometry = q.isReturnGeometry();
    outFields = q.getOutFields() == null ? null : q.getOutFields().clone();
    objectIds = q.getObjectIds() == null ? null : q.getObjectIds().clone();
    returnIdsOnly = q.isReturnIdsOnly();
    maxAllowableOffset = q.getMaxAllowableOffset();
    maxFeatures = q.getMaxFeatures();
  }

  /**
   * Rebuilds a reference from its ID when the ID is zero or more, otherwise from its text. If
   * neither applies, the same instance is returned. Null input gives null. If creating from text
   * throws, the stack trace is printed and null is returned.
   */
  private static SpatialReference copyReference(SpatialReference spatialReference) {
    SpatialReference sr = null;
    if (spatialReference != null) {
      if (spatialReference.getID() >= 0) {
        sr = SpatialReference.create(spatialReference.getID());
      } else if (spatialReference.getText() != null) {
        try {
          sr = SpatialReference.create(spatialReference.getText());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        sr = spatialReference;
      }
    }
    return sr;
  }

  /**
   * Accepts every combination of settings, so nothing is checked before a request is built.
   */
  @Override
  public final boolean validate() {
    return true;
  }

  String where;

  String text;

  Geometry geometry;

  SpatialRelationship spatialRelationship;

  SpatialReference outSpatialReference;
  SpatialReference inSpatialReference;

  /**
   * True by default, so geometry is requested unless it is switched off.
   */
  boolean returnGeometry = true;

  String[] outFields;

  int[] objectIds;

  boolean returnIdsOnly = false;

  /**
   * Zero, the default, keeps the value out of the request, because only values above zero are
   * sent.
   */
  double maxAllowableOffset = 0;

  /**
   * -1 by default. It is never sent to the server and is handed to FeatureSet.fromJson when the
   * reply is parsed.
   */
  int maxFeatures = -1;

  public final int getMaxFeatures() {
    return maxFeatures;
  }

  public final void setMaxFeatures(int maxFeatures) {
    this.maxFeatures = maxFeatures;
  }

  public final int[] getObjectIds() {
    return objectIds;
  }

  public final void setObjectIds(int[] objectIds) {
    this.objectIds = objectIds;
  }

  public final String getWhere() {
    return where;
  }

  /**
   * This setter and several others return this so calls can be chained, while the setters
   * returning void cannot be chained.
   */
  public final QueryParameters setWhere(String where) {
    this.where = where;
    return this;
  }

  public final String getText() {
    return text;
  }

  public final QueryParameters setText(String text) {
    this.text = text;
    return this;
  }

  public final double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public final void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  public final SpatialRelationship getSpatialRelationship() {
    return spatialRelationship;
  }

  public final QueryParameters setSpatialRelationship(SpatialRelationship spatialRelationship) {
    this.spatialRelationship = spatialRelationship;
    return this;
  }

  public final SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public final QueryParameters setOutSpatialReference(SpatialReference spatialReference) {
    this.outSpatialReference = spatialReference;
    return this;
  }

  public final boolean isReturnGeometry() {
    return returnGeometry;
  }

  public final QueryParameters setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
    return this;
  }

  public final boolean isReturnIdsOnly() {
    return returnIdsOnly;
  }

  public final QueryParameters setReturnIdsOnly(boolean returnIdOnly) {
    this.returnIdsOnly = returnIdOnly;
    return this;
  }

  public final String[] getOutFields() {
    return outFields;
  }

  public final QueryParameters setOutFields(String[] fields) {
    this.outFields = fields;
    return this;
  }

  /**
   * Private, so Query reads the inSpatialReference field directly instead.
   */
  private SpatialReference getInSpatialReference() {
    return inSpatialReference;
  }

  public final void setInSpatialReference(SpatialReference inSpatialReference) {
    this.inSpatialReference = inSpatialReference;
  }

  // Builds the request parameters of the query operation, in insertion order.
  private HashMap<String, String> buildParameterMap() {
    // Declared as HashMap but built as a LinkedHashMap, so callers iterate it in the order the
    // keys are put: text, where, the geometry keys, outSR, maxAllowableOffset, the two flags,
    // outFields, objectIds.
    HashMap<String, String> m = new LinkedHashMap<String, String>();
    // Null and empty strings are both skipped, so setting "" sends nothing.
    if (!isEmptyString(text))
      m.put("text", text);
    if (!isEmptyString(where))
      m.put("where", where);
    if (geometry != null) {
      // If geometry conversion or type naming throws, the stack trace is printed and the map is
      // still returned without the geometry keys that were not yet put. A geometry that was
      // already put stays in the map without its geometryType.
      try {
        // The geometry is written to JSON with a null spatial reference, so its coordinate system
        // travels only through inSR.
        m.put("geometry", GeometryEngine.geometryToJson(null, geometry));
        if (inSpatialReference != null) {
          m.put("inSR", Integer.toString(inSpatialReference.getID()));
        }
        m.put("geometryType", EsriJsonUtils.toGeometryTypeName(geometry.getType()));
        // A null relationship falls back to INTERSECTS. The relationship is sent only together
        // with a geometry.
        m.put("spatialRel", spatialRelationship == null ? SpatialRelationship.INTERSECTS.getValue() : spatialRelationship.getValue());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (outSpatialReference != null) {
      // Only the numeric ID is sent, as decimal text, so a reference known only by its text is
      // sent as whatever getID returns.
      m.put("outSR", String.valueOf(outSpatialReference.getID()));
    }
    if (maxAllowableOffset > 0) {
      // For example, 0.5 is sent as "0.5".
      m.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
    }
    // Both flags are always sent, even at their defaults of true and false.
    m.put("returnGeometry", Boolean.toString(returnGeometry));
    m.put("returnIdsOnly", Boolean.toString(returnIdsOnly));
    if (!isEmptyArray(outFields)) {
      // For example, {"NAME","POP"} becomes "NAME,POP".
      m.put("outFields", join(outFields, ","));
    }
    if (!isEmptyIntArray(objectIds)) {
      // For example, {3,7,9} becomes "3,7,9".
      m.put("objectIds", joinInts(objectIds, ","));
    }
    return m;
  }

  public final Geometry getGeometry() {
    return geometry;
  }

  public final void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  private static boolean isEmptyString(String str) {
    return (str == null || str.length() <= 0);
  }

  private static boolean isEmptyMap(Map<?, ?> map) {
    return (map == null || map.isEmpty());
  }

  private static <T> boolean isEmptyArray(T[] arr) {
    return (arr == null || arr.length <= 0);
  }

  private static boolean isEmptyIntArray(int[] arr) {
    return (arr == null || arr.length <= 0);
  }

  /**
   * Puts the delimiter before every element except the first. For {"A","B"} and ",": pass 0
   * appends "A" and pass 1 appends ",B", giving "A,B". A null or empty array gives "", and a null
   * element throws NullPointerException from toString.
   */
  private static <T> String join(T[] arr, String delimiter) {
    if (isEmptyArray(arr)) {
      return "";
    }
    int aLen = arr.length;
    StringBuilder buff = new StringBuilder();
    for (int a = 0; a < aLen; a++) {
      String token = a > 0 ? delimiter : "";
      String s = arr[a].toString();
      token += s;
      buff.append(token);
    }
    return buff.toString();
  }

  /**
   * Same joining as join, for primitive ints. For example, {5} gives "5" with no delimiter.
   */
  private static String joinInts(int[] arr, String delimiter) {
    if (isEmptyIntArray(arr)) {
      return "";
    }
    int aLen = arr.length;
    StringBuilder buff = new StringBuilder();
    for (int a = 0; a < aLen; a++) {
      String token = a > 0 ? delimiter : "";
      String s = arr[a] + "";
      token += s;
      buff.append(token);
    }
    return buff.toString();
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    // Starts from the superclass hash and mixes in the same fields that equals compares, so equal
    // objects hash alike.
    int result = super.hashCode();
    result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
    result = prime * result + ((inSpatialReference == null) ? 0 : inSpatialReference.hashCode());
    long temp;
    temp = Double.doubleToLongBits(maxAllowableOffset);
    // Folds the 64 bits of the double into an int by XOR of its high and low halves.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + Arrays.hashCode(objectIds);
    result = prime * result + Arrays.hashCode(outFields);
    result = prime * result + ((outSpatialReference == null) ? 0 : outSpatialReference.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (returnGeometry ? 1231 : 1237);
    result = prime * result + (returnIdsOnly ? 1231 : 1237);
    result = prime * result + ((spatialRelationship == null) ? 0 : spatialRelationship.hashCode());
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + ((where == null) ? 0 : where.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Needs the exact same class, so subclass instances never compare equal.
    if (getClass() != obj.getClass())
      return false;
    QueryParameters other = (QueryParameters) obj;
    if (geometry == null) {
      if (other.geometry != null)
        return false;
    } else if (!geometry.equals(other.geometry))
      return false;
    if (inSpatialReference == null) {
      if (other.inSpatialReference != null)
        return false;
    } else if (!inSpatialReference.equals(other.inSpatialReference))
      return false;
    // Comparing bits makes NaN equal to NaN and 0.0 unequal to -0.0, in line with hashCode.
    if (Double.doubleToLongBits(maxAllowableOffset) != Double.doubleToLongBits(other.maxAllowableOffset))
      return false;
    if (!Arrays.equals(objectIds, other.objectIds))
      return false;
    if (!Arrays.equals(outFields, other.outFields))
      return false;
    if (outSpatialReference == null) {
      if (other.outSpatialReference != null)
        return false;
    } else if (!outSpatialReference.equals(other.outSpatialReference))
      return false;
    if (returnGeometry != other.returnGeometry)
      return false;
    if (returnIdsOnly != other.returnIdsOnly)
      return false;
    // Relationships are compared by reference with != rather than with equals.
    if (spatialRelationship != other.spatialRelationship)
      return false;
    if (text == null) {
      if (other.text != null)
        return false;
    } else if (!text.equals(other.text))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (where == null) {
      if (other.where != null)
        return false;
    } else if (!where.equals(other.where))
      return false;
    return true;
  }

  /**
   * Returns a new map on each call, built from the fields at that moment.
   */
  @Override
  public final Map generateRequestParams() throws Exception {
    return buildParameterMap();
  }

}
