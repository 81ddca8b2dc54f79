package com.esri.core.map;

/**
 * Domain InheritedDomain tells a feature type's field to use the domain of the layer's own field.
 */
public class InheritedDomain extends Domain {
  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return "InheritedDomain: [ domainName:" + domainName + " ]";
  }
}
