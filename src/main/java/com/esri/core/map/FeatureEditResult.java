package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The result of one edit (add, update, delete of a feature or an attachment): the object id, the
 * global id, and whether it succeeded or the error that stopped it.
 */
public class FeatureEditResult {
  private int objectId = -1;
  private String globalId;
  private boolean success;
  private int errorCode;
  private String errorDescription;

  public int getObjectId() {
    return objectId;
  }

  public String getGlobalId() {
    return globalId;
  }

  public boolean isSuccess() {
    return success;
  }

  @Override
  public String toString() {
    return "FeatureEditResult: [ objectId:" + objectId + " globalId:" + globalId + " success:"
        + success + (success ? "" : " error:" + errorCode + " " + errorDescription) + " ]";
  }

  /**
   * Reads {objectId, globalId, success, error{code, description}} with the parser at the start of
   * the object. Returns null when not at an object.
   */
  public static FeatureEditResult fromJson(JsonParser jp) throws Exception {
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    FeatureEditResult result = new FeatureEditResult();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value
      if ("objectId".equals(fieldName)) {
        result.objectId = jp.getValueAsInt();
      } else if ("globalId".equals(fieldName)) {
        result.globalId = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
      } else if ("success".equals(fieldName)) {
        result.success = jp.getCurrentToken() == JsonToken.VALUE_TRUE;
      } else if ("error".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String name = jp.getCurrentName();
          jp.nextToken();
          if ("code".equals(name))
            result.errorCode = jp.getValueAsInt();
          else if ("description".equals(name))
            result.errorDescription = jp.getText();
          else
            jp.skipChildren();
        }
      } else {
        jp.skipChildren();
      }
    }
    return result;
  }
}
