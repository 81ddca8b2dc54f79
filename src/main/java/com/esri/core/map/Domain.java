package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Domain abstract base class represents a list of valid values for an attribute
 * or field of a feature.
 */
public abstract class Domain implements Serializable {
  private static final long serialVersionUID = 1L;
  protected String domainName = null;

  /**
   * Returns the name of the domain.
   *
   * @return the domain name.
   */
  public String getDomainName() {
    return domainName;
  }

  /**
   * Sets the name of the domain.
   *
   * @param p_domainName The domain name.
   */
  public void setDomainName(String p_domainName) {
    this.domainName = p_domainName;
  }

  /**
   * Returns null when not at an object, or when no "codedValues", "range" or inherited "type"
   * member is present.
   */
  public static Domain fromJson(JsonParser jp) throws Exception {
    // current token should be {
    if (!EsriJsonUtils.atObjectStart(jp)) {
      return null;
    }
    Domain domain = null;
    String domainName = null;
    // Of "type", "codedValues" and "range", the member that comes last decides the domain; the
    // name is applied after the loop, so its position does not matter.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value

      if (fieldName.equals("name")) {
        domainName = jp.getText();
      } else if (fieldName.equals("type")) {
        String type = jp.getText();
        if (type != null) {
          // Other type values are ignored here; those domains come from their "codedValues" or
          // "range" member.
          if ("inherited".equals(type))
            domain = new InheritedDomain();
        }

      } else if (fieldName.equals("codedValues")) {
        domain = CodedValueDomain.fromJson(jp);
      } else if (fieldName.equals("range")) {
        domain = RangeDomain.fromJson(jp);
      } else {
        jp.skipChildren();
      }
    }
    if (null != domain)
      domain.domainName = domainName;
    return domain;
  }
}
