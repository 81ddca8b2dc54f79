/*
 * Pairs a parameter name with the URL of the resource that holds its value. fromJson turns one
 * JSON object of such entries into an array. Each member name becomes a parameter name, and its
 * value is either a plain URL string or an object whose first member is "paramUrl".
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPJobParameter {
  private String paramName;
  private String paramURL;

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  public void setParamURL(String paramURL) {
    this.paramURL = paramURL;
  }

  public String getParamName() {
    return paramName;
  }

  public String getParamURL() {
    return paramURL;
  }

  /**
   * The parser must be at the start of the object. An empty object {} gives an empty array, not
   * null.
   */
  public static GPJobParameter[] fromJson(JsonParser jsonParser) throws Exception {
    if (!EsriJsonUtils.atObjectStart(jsonParser))
      throw new EsriServiceException("Unable to parse the Response for this GPJobParameter.");
    ArrayList<GPJobParameter> list = new ArrayList<GPJobParameter>();
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      GPJobParameter outputParam = new GPJobParameter();
      String name = jsonParser.getCurrentName();
      outputParam.setParamName(name);
      JsonToken nextToken = jsonParser.nextToken();
      if (nextToken == JsonToken.START_OBJECT) {
        jsonParser.nextToken();
        String paramUrlKey = jsonParser.getCurrentName();
        // For {"out":{"paramUrl":"results/out"}}, the parameter "out" gets the URL "results/out".
        // The final nextToken moves onto the inner closing brace, so the outer loop then reaches
        // the next member name; this only works when "paramUrl" is the sole member.
        if ("paramUrl".equals(paramUrlKey)) {
          jsonParser.nextToken();
          outputParam.setParamURL(jsonParser.getText());
          list.add(outputParam);
          jsonParser.nextToken();
        } else {
          // Any other inner object drops the entry. Each of its fields is skipped until the
          // closing brace, which ends this loop because the current token is no longer a field
          // name; an empty inner object ends it at once.
          while (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
            jsonParser.nextToken();
            jsonParser.skipChildren();
            jsonParser.nextToken();
          }
        }
      } else {
        // A value that is not an object is read with getText and stored as the URL, as in
        // "out":"results/out".
        outputParam.setParamURL(jsonParser.getText());
        list.add(outputParam);
      }
    }
    return list.toArray(new GPJobParameter[0]);
  }
}
