/*
 * Reads a geoprocessing job's description from a JSON response: its id, status, input and result
 * parameter references, and messages. fromJson walks the top-level object once and dispatches on
 * each member name. Inputs and results are accepted either as one object keyed by parameter name
 * or as an array. Unknown members are skipped, and fields absent from the response stay null. No
 * setters exist, so all state comes from fromJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPJobResource {

  private String jobId;
  private JobStatus jobStatus;
  private GPJobParameter[] inputParameters;
  private GPJobParameter[] outputParameters;
  private GPMessage[] messages;

  /**
   * Each constant carries the service status string that value() returns; fromString maps such a
   * string back to its constant.
   */
  public static enum JobStatus {

    canceled("esriJobCancelled"), cancelling("esriJobCancelling"), deleted("esriJobDeleted"), deleting("esriJobDeleting"), executing(
        "esriJobExecuting"), failed("esriJobFailed"), newJob(
        "esriJobNew"), submitted("esriJobSubmitted"), succeeded("esriJobSucceeded"), timedOut(
        "esriJobTimedOut"), waiting("esriJobWaiting");

    private String value;

    public final String value() {
      return value;
    }

    private JobStatus(String value) {
      this.value = value;
    }

    /**
     * Matching is exact and case-sensitive, so "esriJobSucceeded" gives succeeded. Unknown text or
     * null gives null rather than an exception, so getJobStatus can be null even when a jobStatus
     * member was present.
     */
    public static JobStatus fromString(String v) {
      if ("esriJobCancelled".equals(v))
        return canceled;
      else if ("esriJobCancelling".equals(v))
        return cancelling;
      else if ("esriJobDeleted".equals(v))
        return deleted;
      else if ("esriJobDeleting".equals(v))
        return deleting;
      else if ("esriJobExecuting".equals(v))
        return executing;
      else if ("esriJobFailed".equals(v))
        return failed;
      else if ("esriJobNew".equals(v))
        return newJob;
      else if ("esriJobSubmitted".equals(v))
        return submitted;
      else if ("esriJobSucceeded".equals(v))
        return succeeded;
      else if ("esriJobTimedOut".equals(v))
        return timedOut;
      else if ("esriJobWaiting".equals(v))
        return waiting;
      return null;
    }
  };

  public String getJobID() {
    return jobId;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  public GPJobParameter[] getInputParameters() {
    return inputParameters;
  }

  public GPJobParameter[] getOutputParameters() {
    return outputParameters;
  }

  public GPMessage[] getMessages() {
    return messages;
  }

  public static GPJobResource fromJson(JsonParser jsonParser) throws Exception {
    if (!EsriJsonUtils.atObjectStart(jsonParser))
      throw new EsriServiceException("Unable to parse the Response for this GPJobResource.");
    GPJobResource tasDat = new GPJobResource();
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String name = jsonParser.getCurrentName();
      // Moves from the member name to its value, so every branch below starts on the value token.
      jsonParser.nextToken();
      if ("jobId".equals(name)) {
        tasDat.jobId = jsonParser.getText();
      } else if ("jobStatus".equals(name)) {
        tasDat.jobStatus = JobStatus.fromString(jsonParser.getText());
      } else if ("results".equals(name)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
          // In object form, the whole results object is handed to GPJobParameter.fromJson, which
          // stops on its closing brace and so lets the outer loop continue.
          tasDat.outputParameters = GPJobParameter.fromJson(jsonParser);
        } else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          // In array form, each element must be an object with exactly one member whose value is a
          // scalar; [{"out":"results/out"}] gives one parameter "out". The three nextToken calls
          // step through name, value and closing brace. Elements that are not objects are skipped.
          ArrayList<GPJobParameter> list = new ArrayList<GPJobParameter>();
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
              jsonParser.nextToken();
              GPJobParameter parseParam = new GPJobParameter();
              parseParam.setParamName(jsonParser.getCurrentName());
              jsonParser.nextToken();
              parseParam.setParamURL(jsonParser.getText());
              jsonParser.nextToken();
              list.add(parseParam);
            } else {
              jsonParser.skipChildren();
            }
          }
          tasDat.outputParameters = list.toArray(new GPJobParameter[0]);
        }
      } else if ("inputs".equals(name)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
          tasDat.inputParameters = GPJobParameter.fromJson(jsonParser);
        } else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          // Each array element must itself be an object of name-to-URL entries. The entries of all
          // elements are flattened into one array, so [{"a":"u1"},{"b":"u2","c":"u3"}] yields
          // three parameters.
          ArrayList<GPJobParameter> inputs = new ArrayList<GPJobParameter>();
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            GPJobParameter[] params = GPJobParameter.fromJson(jsonParser);
            if (params != null)
              for (GPJobParameter p : params)
                inputs.add(p);
          }
          tasDat.inputParameters = inputs.toArray(new GPJobParameter[0]);
        }
      } else if ("messages".equals(name)) {
        // A messages value that is not an array is skipped whole, and messages stays null.
        if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY) {
          jsonParser.skipChildren();
        } else {
          ArrayList<GPMessage> list = new ArrayList<GPMessage>();

          // Each element is passed to GPMessage.fromJson at its first token. The loop needs that
          // call to end on the element's last token so the next nextToken reaches the following
          // element or the closing bracket.
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            list.add(GPMessage.fromJson(jsonParser));
          }
        
          tasDat.messages = list.toArray(new GPMessage[0]);
        }
      } else {
        jsonParser.skipChildren();
      }
    }
    return tasDat;
  }

}
