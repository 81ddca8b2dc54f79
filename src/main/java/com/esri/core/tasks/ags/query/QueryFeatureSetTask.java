/*
 * Sends a query's parameters to the layer URL with "/query" appended and parses the JSON reply
 * into a FeatureSet, capped by the parameters' maxFeatures value. The Query-based constructor
 * writes the given URL into that Query's own parameter object, so building the task changes the
 * Query too.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/**
 * Task that sends query parameters to the <i>query</i> end point of a layer and reads the response into a FeatureSet.
 */
public final class QueryFeatureSetTask extends BaseTask<FeatureSet> {
  private static final long serialVersionUID = 1L;

  private QueryFeatureSetTask(QueryParameters p, TaskListener<FeatureSet> callback) {
    super(p, callback);
  }

  /**
   * A null Query passes null parameters to the base task and leaves the URL unset.
   */
  public QueryFeatureSetTask(Query q, String url, TaskListener<FeatureSet> callback) {
    super(q == null ? null : q.getParams(), callback);
    if (q != null)
      q.getParams().setUrl(url);
  }

  public QueryFeatureSetTask(QueryParameters queryParams) {
    super(queryParams);
  }

  @Override
  public final FeatureSet execute() throws Exception {
    JsonParser jp = null;
    try {
      final String timeoutUrl = parameters.getUrl() + "/query";
      jp = JsonRequest.sendRequest(timeoutUrl, parameters.generateRequestParams());
      FeatureSet fs = FeatureSet.fromJson(jp, ((QueryParameters) parameters).getMaxFeatures());
      return fs;
    } finally {
      // Closed in finally so the parser is released whether parsing succeeds or throws.
      if (jp != null)
        jp.close();
    }
  }

}
