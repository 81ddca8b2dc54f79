package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Domain RangeDomain is the range of valid numeric values, from a minimum to a maximum, for a
 * field.
 */
public class RangeDomain extends Domain {
  private static final long serialVersionUID = 1L;
  private double minValue;
  private double maxValue;

  /**
   * Creates a range domain with the specified domain name, minimum and maximum.
   */
  public RangeDomain(String domainName, double minValue, double maxValue) {
    this.domainName = domainName;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public RangeDomain() {
  }

  /**
   * Returns the minimum valid value.
   */
  public double getMinValue() {
    return minValue;
  }

  /**
   * Returns the maximum valid value.
   */
  public double getMaxValue() {
    return maxValue;
  }

  @Override
  public String toString() {
    return "RangeDomain: [ domainName:" + domainName + " minValue:" + minValue + " maxValue:"
        + maxValue + " ]";
  }

  /**
   * Reads the "range" value, [min, max]. Returns null when not at an array.
   */
  public static RangeDomain fromJson(JsonParser jp) throws Exception {
    // current token should be [
    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
      return null;
    }
    RangeDomain obj = new RangeDomain();
    int index = 0;
    while (jp.nextToken() != JsonToken.END_ARRAY) {
      if (index == 0)
        obj.minValue = jp.getValueAsDouble();
      else if (index == 1)
        obj.maxValue = jp.getValueAsDouble();
      index++;
    }
    return obj;
  }
}
