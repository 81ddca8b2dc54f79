package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes one file attached to a feature: its id, size, name and content type.
 */
public class AttachmentInfo {
  private int id;
  private long size;
  private String name;
  private String contentType;

  public int getId() {
    return id;
  }

  public long getSize() {
    return size;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  @Override
  public String toString() {
    return "AttachmentInfo: [ id:" + id + " name:" + name + " size:" + size + " contentType:"
        + contentType + " ]";
  }

  /**
   * Reads {id, size, name, contentType} with the parser at the start of the object. Returns null
   * when not at an object.
   */
  public static AttachmentInfo fromJson(JsonParser jp) throws Exception {
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    AttachmentInfo info = new AttachmentInfo();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken(); // point to value
      if ("id".equals(fieldName)) {
        info.id = jp.getValueAsInt();
      } else if ("size".equals(fieldName)) {
        info.size = jp.getValueAsLong();
      } else if ("name".equals(fieldName)) {
        info.name = jp.getText();
      } else if ("contentType".equals(fieldName)) {
        info.contentType = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
    return info;
  }
}
