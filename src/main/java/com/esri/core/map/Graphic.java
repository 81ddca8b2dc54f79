package com.esri.core.map;

import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A graphic is constructed with a Geometry, a Symbol, optional attributes
 * (values associated with String keys) and an optional {@link InfoTemplate}.
 */
public class Graphic implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * ID for this Graphic
   */
  private int uid = -1;

  public int getUid() {
    return uid;
  }

  private Geometry geometry = null;
  private Symbol symbol = null;
  private InfoTemplate infoTemplate = null;

  /**
   * This is package-private so GraphicsUtil can read it. Within this class only fromJson sets it,
   * from the parsed geometry.
   */
  SpatialReference spatialReference = null;

  /**
   * Single get and put calls go through the synchronized wrapper. The field is final and always
   * holds a map.
   */
  protected final Map<String, Object> attributes = Collections
      .synchronizedMap(new HashMap<String, Object>());

  /**
   * Constructor that specifies geometry and symbol.
   * 
   * @param geometry
   *          geometry of this graphic.
   * @param symbol
   *          symbol of this graphic.
   */
  public Graphic(Geometry geometry, Symbol symbol) {
    this.geometry = geometry;
    this.symbol = symbol;
  }

  /**
   * Constructor that specifies geometry, symbol, attributes, and infoTemplate.
   * 
   * @param geometry
   *          geometry of this graphic.
   * @param symbol
   *          symbol of this graphic.
   * @param attributes
   *          attributes of this graphic.
   * @param infoTemplate
   *          info template for this graphic.
   */
  public Graphic(Geometry geometry, Symbol symbol,
      Map<String, Object> attributes, InfoTemplate infoTemplate) {
    this.geometry = geometry;
    this.symbol = symbol;
    // setAttributes merges rather than replaces. Because the map starts empty here, the result is
    // a copy of the caller's entries, and later changes to the caller's map do not reach this
    // graphic.
    this.setAttributes(attributes);
      this.infoTemplate = infoTemplate;
  }
  
  public Graphic(int uid, Geometry geom, Symbol symbol, Map<String, Object> attrs, InfoTemplate infoTemplate){
    this(geom, symbol, attrs, infoTemplate);
    this.uid = uid;
  }
  
  
  /**
   * fromJson uses this no-argument constructor and fills the fields directly.
   */
  Graphic(){
    
  }

  /**
   * Returns a copy of the symbol associated with this graphic or null if none exists.
   * 
   * @return the symbol associated with this graphic.
   */
  public Symbol getSymbol() {
    // The caller gets a copy, so changing it leaves this graphic unchanged unless it is stored
    // back through setSymbol. Each call makes a new copy. If copying throws, the stack trace is
    // printed and null is returned.
    Symbol symCopy = null;
    if (this.symbol != null) {
      try {
        symCopy = this.symbol.copy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return symCopy;
  }

  final void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * Returns the geometry associated with this graphic or null if none exists.
   * 
   * @return the geometry associated with this graphic.
   */
  public Geometry getGeometry() {
    if (this.geometry == null) {
      return null;
    } else {
      return this.geometry;
    }
  }

  private void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  /**
   * Adds the given attributes to this graphic, or clears all attributes if
   * the given map is null or empty.
   * 
   * @param attributes
   *          attributes of this graphic.
   */
  private void setAttributes(Map<String, Object> attributes) {
    // A null or empty map clears every attribute. Any other map adds to or overwrites the existing
    // keys and never removes one.
    if (attributes == null || attributes.size() <= 0) {
      this.attributes.clear();
    } else {
      this.attributes.putAll(attributes);
    }

  }

  /**
   * Add or update an attribute value of the graphic for the specified key.
   * 
   * @param key
   *          The attributes key that is associated with this graphic.
   * @param value
   *          the attributes value for the key.
   */
  private void setAttributeValue(String key, Object value) {
     this.attributes.put(key, value);
  }
  
  private void removeAttribute(String key){
    attributes.remove(key);
  }

  /**
   * Returns the names of the attributes for this graphic or null if none
   * exists.
   * 
   * @return an array of attribute keys for this graphic.
   */
  public String[] getAttributeNames() {
    if (this.attributes == null) {
      return null;
    }
    Set<String> keys = this.attributes.keySet();
    return keys.toArray(new String[0]);
  }

  /**
   * Returns the attribute value for an attribute field.
   * 
   * @param key
   *          The attribute key attached to this graphic.
   * @return Return the attribute value for an attribute field.
   */
  public Object getAttributeValue(String key) {
    if (this.attributes == null) {
      return null;
    }
    return this.attributes.get(key);
  }
  
  final Object putAttribute(String key, Object value){
    // This returns the previous value for the key, or null if there was none.
    return this.attributes.put(key, value);
  }

  
  private void clearAttributes(){
    attributes.clear();
  }

  /**
   * Returns a copy of the info template of this graphic or null if none
   * exists.
   * 
   * @return the info template containing the information about this graphic.
   */
  public InfoTemplate getInfoTemplate() {
    if (this.infoTemplate == null) {
      return null;
    }
    // The copy carries only the title and content templates.
    return new InfoTemplate(this.infoTemplate.getTitleTemplate(),
        this.infoTemplate.getContentTemplate());
  }

  private void setInfoTemplate(InfoTemplate infoTemplate) {
    this.infoTemplate = infoTemplate;
  }

  /**
   * Retrieves a copy of the attributes for this graphic.
   * 
   * @return the attributes for this graphic.
   */
  public Map<String, Object> getAttributes() {
    if (this.attributes == null) {
      return null;
    }

    // This is a snapshot, so edits to it do not write back to the graphic.
    return new HashMap<String, Object>(this.attributes);
  }
  
  /**
   * The parser must be on START_OBJECT, or null is returned. Keys other than geometry, attributes
   * and symbol are skipped with skipChildren, so their nested values are consumed. The "geometry"
   * key sets both the spatial reference and the geometry.
   */
  public static Graphic fromJson(JsonParser parser) throws Exception {

    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }

    Graphic g = new Graphic();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken(); // value token

      if ("geometry".equals(name)) {
        MapGeometry mg = EsriJsonUtils.readMapGeometry(parser);
        g.spatialReference = mg.getSpatialReference();
        g.geometry = mg.getGeometry();

      } else if ("attributes".equals(name)) {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        EsriJsonUtils.parseMapFields(parser, attrs);
        g.setAttributes(attrs);
        
      } else if ("symbol".equals(name)) {
        g.symbol = SymbolHelper.createSymbol(parser);
        
      } else {
        parser.skipChildren();
      }
    }

    return g;
  }

}
