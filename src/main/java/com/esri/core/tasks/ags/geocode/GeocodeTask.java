package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

final class GeocodeTask extends BaseTask<List<LocatorGeocodeResult>>
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a task to geocode
   * 
   * @param params
   *          task parameters
   */
  public GeocodeTask(GeocodeParams params)
  {
    super(params, null);
  }

  /**
   * Constructs a task to locate candidates with a response callback
   * 
   * @param params
   *          task parameters
   * @param callback
   *          response callback
   */
  private GeocodeTask(GeocodeParams params, TaskListener<List<LocatorGeocodeResult>> callback)
  {
    super(params, callback);
  }

  /**
   * Sends a request
   * 
   * @return task results
   */
  @Override
  protected final List<LocatorGeocodeResult> execute() throws Exception
  {
    JsonParser reader = JsonRequest.getJson(parameters.getUrl() + "/findAddressCandidates", parameters.generateRequestParams());
    if (!EsriJsonUtils.atObjectStart(reader))
    {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    ArrayList<LocatorGeocodeResult> result = new ArrayList<LocatorGeocodeResult>();
    SpatialReference sr = null;
    // The response may put "spatialReference" before or after "candidates". Both orders end with
    // every candidate carrying it.
    while (reader.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldName = reader.getCurrentName();
      reader.nextToken();

      if ("candidates".equals(fieldName))
      {
        while (reader.nextToken() != JsonToken.END_ARRAY)
        {
          LocatorGeocodeResult candidate = LocatorGeocodeResult.parse(reader);
          // sr is known only if spatialReference appeared earlier in the response.
          if (sr != null)
          {
            candidate.spatialReference = sr;
          }
          result.add(candidate);
        }
      }
      else if ("spatialReference".equals(fieldName))
      {
        // Candidates already read got no sr, so they are back-filled here.
        sr = SpatialReference.fromJson(reader);
        // candidates read before the spatial reference get it afterwards
        if (!result.isEmpty())
        {
          for (LocatorGeocodeResult candidate : result)
          {
            candidate.spatialReference = sr;
          }
        }
      }
      else
      {
        // Skip an unrecognized field value
        reader.skipChildren();
      }
    }

    // An empty list, not null, when the response has no candidates.
    return result;
  }
}
