package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.tasks.TaskListener;

import org.codehaus.jackson.JsonParser;

final class ReverseGeocodeTask extends BaseTask
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a task to reverse geocode
   * 
   * @param params
   *          task parameters
   */
  public ReverseGeocodeTask(ReverseGeocodeParams params)
  {
    super(params, null);
  }

  /**
   * Constructs a task to reverse geocode with a response callback
   * 
   * @param params
   *          task params
   * @param callback
   *          response callback
   */
  private ReverseGeocodeTask(ReverseGeocodeParams params, TaskListener<LocatorReverseGeocodeResult> callback)
  {
    super(params, callback);
  }

  /**
   * Sends a request
   */
  @Override
  protected final Object execute() throws Exception
  {
    // The result comes back as Object because the class extends the raw BaseTask. Locator casts
    // it.
    JsonParser reader = JsonRequest.getJson(parameters.getUrl() + "/reverseGeocode", parameters.generateRequestParams());
    // When the reader is closed, parse returns an empty result instead of throwing.
    LocatorReverseGeocodeResult result = LocatorReverseGeocodeResult.parse(reader);
    return result;
  }
}
