package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

/**
 * <p>
 * A Query class represents all the information needed to perform query from a Map Service <i>query</i> or<i>queryFeatures</i> operation.</p>
 */
public class Query {
  /**
   * Every accessor delegates to this one parameters object and the Query holds no other state, so
   * equals and hashCode compare only these parameters.
   */
  QueryParameters params = new QueryParameters();

  /**
   * Returns the live parameters object, not a copy. QueryTask.execute writes the service URL into
   * it, and later setter calls on this Query change the same object.
   */
  final QueryParameters getParams() {
    return params;
  }

  private String getQueryString() {
    return params.getUrl();
  }

  /**
   * The URL is stored in the shared parameters, so it takes part in their equals and hashCode. The
   * same Query compares differently after it has run against another service.
   */
  final void setServiceUrl(String url) {
    params.setUrl(url);
  }

  /**
   * Returns a <i>where</i> clause for the query.
   * 
   * @return the where clause for the query.
   */
  public String getWhere() {
    return params.getWhere();
  }

  /**
   * Sets an optional <i>where</i> clause for the query. The default (null) sends no where clause.
   *
   * @param where
   *          the where clause for the query
   */
  public void setWhere(String where) {
    // An empty string is handled like null: no where key is sent for either.
    params.setWhere(where);
  }

  /**
   * Returns the input search <code>text</code> for finding values that include input search <code>text</code>.
   * 
   * @return the input search <code>text</code>
   */
  public String getText() {
    return params.getText();
  }

  /**
   * Sets an input search <code>text</code> for finding the values that include it.
   * @param text
   *          to search for
   */
  public void setText(String text) {
    // An empty string is handled like null: no text key is sent for either.
    params.setText(text);
  }

  /**
   * Returns the geometry to apply as the spatial filter.
   * 
   * @return the geometry. May return null.
   */
  public Geometry getGeometry() {
    return params.getGeometry();
  }

  /**
   * Sets a geometry to apply as the spatial filter.
   * 
   * @param geometry
   *          the geometry to set.
   */
  public void setGeometry(Geometry geometry) {
    params.setGeometry(geometry);
  }

  /**
   * Returned the spatial relationship of geometry filtering.
   * 
   * @return spatialRelationship the SpatialRelationship.
   * @see #getGeometry()
   */
  public SpatialRelationship getSpatialRelationship() {
    return params.getSpatialRelationship();
  }

  /**
   * Set the Spatial relationship of geometry filtering. This spatialRelationship has no effect unless the geometry property is set. For valid value of this
   * input see {@link com.esri.core.tasks.SpatialRelationship}
   * 
   * @param spatialRelationship
   *          the spatialRelationship to set. Defaults to SpatialRelationship.INTERSECTS.
   * @see #setGeometry(Geometry)
   */
  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    // Null is stored as given. INTERSECTS is only put into the request when it is built, and only
    // if a geometry is set.
    params.setSpatialRelationship(spatialRelationship);
  }

  /**
   * Returns the spatial reference of the geometries returned.
   * 
   * @return outSpatialReference the out spatial reference.
   */
  public SpatialReference getOutSpatialReference() {
    return params.getOutSpatialReference();
  }

  /**
   * Sets the spatial reference of the geometries returned from the query. Default is not set.
   * 
   * @param outSR
   *          the coordinate system to set.
   */
  public void setOutSpatialReference(SpatialReference outSR) {
    // Only the numeric ID of this reference goes into the request as outSR.
    params.setOutSpatialReference(outSR);
  }

  /**
   * Returns the spatial reference of input geometry.
   * 
   * @return inSpatialReference the spatial reference of input geometry.
   */
  public SpatialReference getInSpatialReference() {
    // Reads the field directly because the getter on QueryParameters is private.
    return params.inSpatialReference;
  }

  /**
   * Set the spatial reference of input geometry. This property is used only when the input geometry is set.
   * 
   * @param inSR
   *          the coordinate system to set.
   * @see #setGeometry(Geometry)
   */
  public void setInSpatialReference(SpatialReference inSR) {
    // Sent as inSR by its numeric ID, and only when a geometry is also set.
    params.setInSpatialReference(inSR);
  }

  /**
   * Sets the returnGeometry flag for query. If true, returns the geometry associated with each feature returned.
   * 
   * @param returnGeometry
   *          a flag to set for query
   */
  public void setReturnGeometry(boolean returnGeometry) {
    params.setReturnGeometry(returnGeometry);

  }

  /**
   * Returns a flag indicating whether geometry will be returned or not.
   * 
   * @return true if geometry will be returned in the result, otherwise false.
   */
  public boolean isReturnGeometry() {
    return params.isReturnGeometry();
  }

  /**
   * Sets the <fieldNames> of interest to be returned in resulting FeatureSet.
   * @param fields
   *          of interest.
   */
  public void setOutFields(String[] fields) {
    // The array is stored without copying, so later edits to it change this query. A null or empty
    // array sends no outFields key.
    params.setOutFields(fields);
  }

  /**
   * Returns the <fieldNames> of interest to be returned in resulting FeatureSet.
   * 
   * @return the fields of interests
   */
  public String[] getOutFields() {
    return params.getOutFields();
  }

  /**
   * Sets the object IDs of this layer to be queried on.
   * 
   * @param objectIds
   *          the object IDs to be queried on
   */
  public void setObjectIds(int[] objectIds) {
    // The array is stored without copying. A null or empty array sends no objectIds key.
    params.setObjectIds(objectIds);
  }

  /**
   * Returns the object IDs of this layer to be queried on.
   * 
   * @return the object IDs to be queried on. May return null.
   */
  public int[] getObjectIds() {
    return params.getObjectIds();
  }

  /**
   * Sets the returnIdsOnly flag for query. If true, returns the object IDs of the features selected.
   * 
   * @param returnIdsOnly
   *          a flag to set for query
   */
  public void setReturnIdsOnly(boolean returnIdsOnly) {
    params.setReturnIdsOnly(returnIdsOnly);
  }

  /**
   * Returns a flag indicating whether only IDs of features will be returned.
   * 
   * @return true if only IDs of features will be returned, false otherwise.
   */
  public boolean isReturnIdsOnly() {
    return params.isReturnIdsOnly();
  }

  /**
   * Sets the user-defined maximum allowable offset for generalizing geometries. The units are in units of the geometry's spatial reference. A value of 0
   * will result in no generalization.
   * 
   * @param maxAllowableOffset
   *          the maximum allowable offset
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    // Only values above 0 are sent, so 0 and negative values both leave the key out.
    params.setMaxAllowableOffset(maxAllowableOffset);
  }

  /**
   * Returns the user-defined maximum allowable offset in units of the geometry's spatial reference. A value of 0 will result in no generalization.
   * 
   * @return maxAllowableOffset
   */
  public double getMaxAllowableOffset() {
    return params.getMaxAllowableOffset();
  }

  /**
   * Sets the maximum records to be returned from this query.
   * 
   * @param maxFeatures
   *          the maximum records to be returned
   */
  public void setMaxFeatures(int maxFeatures) {
    // Not sent to the service. The value is passed to FeatureSet.fromJson when the response is
    // read, and the default is -1.
    params.setMaxFeatures(maxFeatures);
  }

  /**
   * Returns the maximum records to be returned from this query.
   * 
   * @return maxFeatures the maximum records to be returned from this query.
   */
  public int getMaxFeatures() {
    return params.getMaxFeatures();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash depends only on params, which keeps it consistent with equals.
    result = prime * result + ((params == null) ? 0 : params.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing classes means an instance of a Query subclass never equals a plain Query, even
    // with equal parameters.
    if (getClass() != obj.getClass())
      return false;
    Query other = (Query) obj;
    if (params == null) {
      if (other.params != null)
        return false;
    } else if (!params.equals(other.params))
      return false;
    return true;
  }

}
