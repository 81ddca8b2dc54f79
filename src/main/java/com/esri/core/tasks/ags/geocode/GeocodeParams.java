/*
 * Builds the query map for a findAddressCandidates request. The caller's address fields go in
 * unchanged, then outFields is joined by commas, then outSR is added unless it is -1.
 * LinkedHashMap keeps that insertion order.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeocodeParams extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  public Map<String, String> addressFields;
  public List<String> outFields;
  public int outSR;

  @Override
  public final Map<String, String> generateRequestParams() throws Exception
  {
    Map<String, String> queryMap = new LinkedHashMap<String, String>();

    queryMap.putAll(addressFields);

    if (outFields != null && outFields.size() > 0)
    {
      StringBuilder outFieldBuilder = new StringBuilder();
      for (String o : outFields)
      {
        outFieldBuilder.append(o);
        outFieldBuilder.append(",");
      }
      // For the fields ["Score", "Addr"] the builder holds "Score,Addr,", and the substring drops
      // the trailing comma to give "Score,Addr".
      queryMap.put("outFields", outFieldBuilder.substring(0, outFieldBuilder.length() - 1));
    }

    if (outSR != -1)
    {
      queryMap.put("outSR", String.valueOf(outSR));
    }

    return queryMap;
  }

  @Override
  public final boolean validate()
  {
    return true;
  }
}
