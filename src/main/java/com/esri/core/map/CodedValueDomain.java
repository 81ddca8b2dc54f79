package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Domain CodedValueDomain is a set of valid string-value attributes for a field
 * and maps actual values to coded values.
 */
public class CodedValueDomain extends Domain {
  private static final long serialVersionUID = 1L;
  /**
   * Keys are the codes and values are their names.
   */
  private Map<String, String> codedValues;

  /**
   * Creates a coded value domain with the specified domain name and collection of coded values.
   *
   * @param domainName The domain name.
   * @param codedValues Map of coded values.
   */
  public CodedValueDomain(String domainName, Map<String, String> codedValues) {
    // The map is kept as given, so later changes to it show through getCodedValues().
    this.domainName = domainName;
    this.codedValues = codedValues;
  }

  public CodedValueDomain() {
  }
  
  /**
   * Returns the list of coded values associated with this domain.
   *
   * @return map of string pair of coded values.
   */
  public Map<String, String> getCodedValues() {
    return this.codedValues;
  }

  @Override
  public String toString() {
    return "CodedValueDomain: [ domainName:" + domainName + " codedValues:"
        + codedValues + " ]";
  }

  public static CodedValueDomain fromJson(JsonParser jp) throws Exception {
    CodedValueDomain obj = new CodedValueDomain();
    // Insertion order keeps the coded values in the order the JSON lists them.
    obj.codedValues = new LinkedHashMap<String, String>();
    
    // current token should be [
    JsonToken token = jp.getCurrentToken();
    
    // The caller then gets a null domain.
    if (token != JsonToken.START_ARRAY) {
      return null;
    }
    
    while (jp.nextToken() != JsonToken.END_ARRAY) {
      String name = null;
        String code = null;
        
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getCurrentName();
        jp.nextToken(); // point to value

        if (fieldName.equals("name")) {
          // getText() turns a numeric code into its text, e.g. 1 becomes "1".
          name = jp.getText();
        } else if (fieldName.equals("code")) {
          code = jp.getText();
        }
      }
      
      // Keyed by code: a repeated code keeps the last name at the position of its first entry, and
      // an entry without a code is stored under a null key.
      obj.codedValues.put(code, name);
    }
    
    return obj;
  }
}
