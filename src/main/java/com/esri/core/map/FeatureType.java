package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * FeatureType contains templates and other information where a feature type
 * has been assigned to this feature.
 */
public class FeatureType implements Serializable {
  /*
   * Feature type holds the id, name, domains and templates parsed from the
   * JSON of a feature type.
   */
  private static final long serialVersionUID = 1L;
  private String id;
  
  private String name;
  /**
   * Keyed by the member names of the JSON "domains" object.
   */
  private HashMap<String, Domain> domains;
  private List<FeatureTemplate> templates;

  /**
   * Creates a feature type from id.
   * 
   * @param id ID of the new feature type
   * @param name Name of the new feature type
   * @param domains Domains for the new feature type
   */
  public FeatureType(String id, String name, HashMap<String, Domain> domains) {
    super();
    this.id = id;
    this.name = name;
    this.domains = domains;
  }
  
  public FeatureType(){
  }

  /**
   * Get the collection of Domain for this feature type.
   * @return collection of Domains for this feature type
   */
  public HashMap<String, Domain> getDomains() {
    return domains;
  }

  /**
   * Retrieve the id of the feature type.
   * <p>
   * 
   * @return id of the feature type
   */
  public String getId() {
    return id;
  }

  /**
   * Retrieve the name of the feature type.
   * <p>
   * 
   * @return name of the feature type
   */
  public String getName() {
    return name;
  }

  /**
   * Get Feature templates for this feature type.
   * @return an array of feature templates for this feature type
   */
  public FeatureTemplate[] getTemplates() {
    // Null when no templates were read; otherwise a new array on each call.
    if (templates == null)
      return null;
    return templates.toArray(new FeatureTemplate[0]);
  }

  /**
   * Set Feature templates for this feature type.
   * @param templates feature templates for this feature type
   */
  private void setTemplates(List<FeatureTemplate> templates) {
    this.templates = templates;
  }

  @Override
  public String toString() {
    // Templates are left out of this text.
    return "Type: [ id: " + id + ", name: " + name + ", domains: " + domains
        + "]";
  }

  /**
   * Unknown members are skipped; "templates" is read only when its value is an array.
   */
  public static FeatureType fromJson(JsonParser jp) throws Exception {
    // reads the "id", "name", "domains" and "templates" members of the object

    // current token should be {
    if (!EsriJsonUtils.atObjectStart(jp)) {
      return null;
    }

    FeatureType obj = new FeatureType();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value

      if ("id".equals(fieldName)) {
        obj.id = jp.getText();
      } else if ("name".equals(fieldName)) {
        obj.name = jp.getText();
      } else if ("domains".equals(fieldName)) {
        obj.domains = FeatureType.readDomains(jp);
      } else if ("templates".equals(fieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          obj.templates = new ArrayList<FeatureTemplate>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
              // FeatureTemplate.fromJson returns null for an element that is not an object, so the
              // list may hold nulls, and getTemplates() returns them.
              obj.templates.add(FeatureTemplate.fromJson(jp));
          }
        }
      } else
        jp.skipChildren();
    }
    
    return obj;
  }

  /**
   * Returns null when the value is not an object. A domain that cannot be built is stored as a
   * null value, and a repeated name keeps the last domain.
   */
  private static HashMap<String, Domain> readDomains(JsonParser jp)
      throws Exception {
    HashMap<String, Domain> domains = new HashMap<String, Domain>();

    // current token should be {
    if (!EsriJsonUtils.atObjectStart(jp)) {
      return null;
    }

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value

      domains.put(fieldName, Domain.fromJson(jp));
    }
    
    return domains;
  }
}
