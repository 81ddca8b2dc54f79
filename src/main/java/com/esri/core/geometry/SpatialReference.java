package com.esri.core.geometry;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A spatial reference given by a well-known id (wkid) or a well-known text (WKT). A WKT-only
 * reference reports id -1; a reference with neither ("none") reports id -1 and null text.
 */
public final class SpatialReference implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int mWkid;

  private final String mWkt;

  private transient Unit mUnit;

  private SpatialReference(int wkid, String wkt) {
    mWkid = wkid;
    mWkt = wkt;
  }

  /**
   * Creates a spatial reference from its well-known id; zero or a negative id gives "none".
   */
  public static SpatialReference create(int wkid) {
    return new SpatialReference(wkid > 0 ? wkid : -1, null);
  }

  /**
   * Creates a spatial reference from its well-known text; its id is -1.
   */
  public static SpatialReference create(String wkt) {
    return new SpatialReference(-1, wkt);
  }

  /**
   * Reads {"wkid":n} or {"wkt":"..."} with the parser on the object's start, and leaves it on the
   * object's end. A JSON null, or an object with neither key, gives null.
   */
  public static SpatialReference fromJson(JsonParser parser)
      throws JsonParseException, IOException {
    if (parser.getCurrentToken() == null)
      parser.nextToken();
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      parser.skipChildren();
      return null;
    }
    int wkid = -1;
    String wkt = null;
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      if ("wkid".equals(name) && token == JsonToken.VALUE_NUMBER_INT)
        wkid = parser.getIntValue();
      else if ("wkt".equals(name) && token == JsonToken.VALUE_STRING)
        wkt = parser.getText();
      else
        parser.skipChildren();
    }
    if (wkid > 0)
      return create(wkid);
    if (wkt != null)
      return create(wkt);
    return null;
  }

  /** The well-known id, or -1 for a WKT-only reference or none. */
  public int getID() {
    return mWkid;
  }

  /** The well-known text, or null when the reference was given by id. */
  public String getText() {
    return mWkt;
  }

  /**
   * The unit of the coordinates: the angular degree for a geographic reference (e.g. 4326), else
   * the linear unit (the metre for 102100 or 3857). A WKT gives the unit it names.
   */
  public Unit getUnit() {
    if (mUnit == null)
      mUnit = mWkt != null ? unitFromWkt(mWkt) : unitFromWkid(mWkid);
    return mUnit;
  }

  private static Unit unitFromWkid(int wkid) {
    boolean geographic = (wkid >= 4000 && wkid < 5000) || (wkid >= 37000 && wkid < 38000)
        || (wkid >= 104000 && wkid < 105000);
    return geographic ? new AngularUnit(AngularUnit.Code.DEGREE)
        : new LinearUnit(LinearUnit.Code.METER);
  }

  /**
   * Takes the last UNIT["name",factor] of the text: the linear unit of a PROJCS, or the angular
   * unit of a GEOGCS, matched by its factor to a known unit.
   */
  private static Unit unitFromWkt(String wkt) {
    boolean geographic = !wkt.trim().toUpperCase().startsWith("PROJCS");
    double factor = geographic ? Unit.BASE_FACTORS.get(AngularUnit.Code.DEGREE) : 1;
    int i = wkt.toUpperCase().lastIndexOf("UNIT[");
    if (i >= 0) {
      int comma = wkt.indexOf(',', wkt.indexOf('"', wkt.indexOf('"', i) + 1));
      int end = comma + 1;
      while (end < wkt.length() && ",]".indexOf(wkt.charAt(end)) < 0)
        end++;
      try {
        factor = Double.parseDouble(wkt.substring(comma + 1, end).trim());
      } catch (RuntimeException e) {
        // keep the default factor
      }
    }
    if (!geographic)
      new LinearUnit(LinearUnit.Code.METER); // makes sure the linear factors are known
    for (Map.Entry<Integer, Double> e : Unit.BASE_FACTORS.entrySet()) {
      int code = e.getKey();
      boolean angular = code >= 9100 && code < 9200;
      boolean linear = code >= 9000 && code < 9100;
      if (Math.abs(e.getValue() - factor) <= 1e-12 * factor
          && (geographic ? angular : linear))
        return geographic ? new AngularUnit(code) : new LinearUnit(code);
    }
    return geographic ? new AngularUnit(AngularUnit.Code.DEGREE)
        : new LinearUnit(LinearUnit.Code.METER);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof SpatialReference))
      return false;
    SpatialReference o = (SpatialReference) other;
    return mWkid == o.mWkid && (mWkt == null ? o.mWkt == null : mWkt.equals(o.mWkt));
  }

  @Override
  public int hashCode() {
    int h = NumberUtils.hashInt(mWkid);
    return mWkt == null ? h : NumberUtils.combineHash(h, mWkt.hashCode());
  }

  @Override
  public String toString() {
    return "SpatialReference [wkid=" + mWkid + (mWkt != null ? ", wkt=" + mWkt : "") + "]";
  }
}
