package com.esri.core.tasks.ags.query;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

/**
 * A QueryTask wraps a <i>query</i> or <i>queryFeatures</i> operation exposed by a Map Service or Feature Service.
 */
public class QueryTask {
  /**
   * Written into every query passed to execute, replacing any URL that query already held.
   */
  String url;

  /**
   * Construct a query Task that can be used to execute query on a URL end point of a map server layer.
   * 
   * @param url
   *          the end point specifying REST logical query
   */
  public QueryTask(String url) {
    this.url = url;
  }

  /**
   * Construct a query Task that can be used to execute query on a URL end point of a map server layer.
   * 
   * @param url
   *          the end point specifying REST logical query
   * @param credentials
   *          username and password
   * @throws EsriSecurityException
   */
  public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    this.url = url;
    // Credentials are registered under the same url that execute later writes into each query.
    AuthBase.registerCredentials(url, credentials);
  }

  /**
   * Executes the query against the end point of this task.
   *
   * @param query
   *          the query to execute.
   * @return a feature set. return a set of features that satisfies the query.
   */
  public FeatureSet execute(Query query) throws Exception {
    // This changes the caller's Query. A Query run through two tasks is left holding the URL of
    // the last one.
    query.setServiceUrl(url);
    // The task works on the query's own parameters object, not a copy.
    QueryFeatureSetTask q = new QueryFeatureSetTask(query.getParams());

    return q.execute();
  }
}
