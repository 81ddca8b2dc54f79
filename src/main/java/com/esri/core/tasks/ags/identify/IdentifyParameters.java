package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the parameters to determine how an identify request
 * against an ArcGIS Server resource will be executed.
 */
public class IdentifyParameters {

  /**
   * Unerlying Identify parameters, with proper input validation as defined in
   * the ArcGIS Server.
   */
  IdentifyRequest params;

  /**
   * Specify all of the layers in a map service.
   */
  public static final int ALL_LAYERS = 0;

  /**
   * Identify all of the of the visible layers in a map service.
   */
  public static final int VISIBLE_LAYERS = 1;

  /**
   * Identify only the top-most visible layer in a map service.
   */
  public static final int TOP_MOST_LAYER = 2;

  /**
   * Every getter and setter reads or writes the wrapped request directly, so this object holds no
   * state of its own. The defaults (all layers, tolerance 5, geometries returned) come from the
   * request.
   */
  public IdentifyParameters() {
    this.params = new IdentifyRequest();
  }

  /**
   * Constructs a new IdentifyParameters object with the specified input
   * parameters.
   * 
   * @param url
   *          URL to Map service.
   * @param geometry
   *          The geometry (location and shape) to be identified.
   * @param mapExtent
   *          The extent or bounding box of the map displayed in the client. The
   *          unit of measurement of the mapExtent parameter is the same as the
   *          unit for the current map.
   * @param sr
   *          The well-known ID (WKID) of the spatial reference to use for the
   *          geometry or mapExtent parameter.
   * @param layerId
   *          The identifiers of the layers to perform identify on.
   * @param mapWidth
   *          The screen image display width of the map, in pixels.
   * @param mapHeight
   *          The screen image display height of the map, in pixels.
   * @param dpi
   *          The dots per inch (DPI) setting of the screen.
   * @param returnGeometry
   *          Specifies whether to return matching geometries.
   */
  public IdentifyParameters(String url, Geometry geometry, Envelope mapExtent, SpatialReference sr, int[] layerId,
      int mapWidth, int mapHeight, int dpi, boolean returnGeometry) {
    // Must run first, because it creates the request that every assignment below writes into.
    this();

    // The URL is stored as given. Validation appends "/identify" later if it is missing.
    params.setUrl(url);

    // Nothing is checked here. A null geometry or extent, or a width, height or DPI of 0 or less,
    // is only rejected when the task validates the request.
    params.geometry = geometry;
    params.mapExtent = mapExtent;
    params.layers = layerId;
    params.mapWidth = mapWidth;
    params.mapHeight = mapHeight;
    params.dpi = dpi;
    params.spatialReference = sr;
    params.returnGeometry = returnGeometry;
  }

  /**
   * Constructs a new IdentifyParameters from a given set of parameters and
   * credentials to access secure services should the server require such
   * mechanism.
   * 
   * @param url
   *          URL to Map service.
   * @param geometry
   *          The geometry (location and shape) to be identified.
   * @param mapExtent
   *          The extent or bounding box of the map displayed in the client. The
   *          unit of measurement of the mapExtent parameter is the same as the
   *          unit for the current map.
   * @param sr
   *          The well-known ID (WKID) of the spatial reference to use for the
   *          geometry or mapExtent parameter.
   * @param layerId
   *          The identifiers of the layers to perform identify on.
   * @param mapWidth
   *          The screen image display width of the map, in pixels.
   * @param mapHeight
   *          The screen image display height of the map, in pixels.
   * @param dpi
   *          The dots per inch (DPI) setting of the screen.
   * @param returnGeometry
   *          Specifies whether to return matching geometries.
   * @param credentials
   *          The credentials to access secure service.
   */
  public IdentifyParameters(String url, Geometry geometry, Envelope mapExtent, SpatialReference sr, int[] layerId,
      int mapWidth, int mapHeight, int dpi, boolean returnGeometry, UserCredentials credentials) {
    this(url, geometry, mapExtent, sr, layerId, mapWidth, mapHeight, dpi, returnGeometry);
    // Credentials are registered under the URL exactly as passed, before validation appends
    // "/identify".
    AuthBase.registerCredentials(url, credentials);
  }

  /**
   * Returns the underlying identify parameters (internal use only).
   * 
   * @return The underlying identify parameters (internal use only).
   */
  final IdentifyRequest getParams() {
    // Returns the live request, not a copy, so changes made through it and through this object's
    // setters are seen by both.
    return this.params;
  }

  /**
   * Returns the url of the map service.
   * 
   * @return The url of the map service.
   */
  private String getUrl() {
    return params.getUrl();
  }

  /**
   * Sets the URL to Map service.
   * 
   * @param url
   *          The URL to Map service.
   */
  final void setUrl(final String url) {
    params.setUrl(url);
  }

  /**
   * Returns whether to return geometries.
   * 
   * @return Whether to return geometries.
   */
  public boolean getReturnGeometry() {
    return params.returnGeometry;
  }

  /**
   * Sets whether to return geometries.
   * 
   * @param returnGeometry
   *          Whether to return geometries.
   */
  public void setReturnGeometry(boolean returnGeometry) {
    params.returnGeometry = returnGeometry;
  }

  /**
   * Returns the allowable offset to generate simplified geometries. The
   * maxAllowableOffset refers to the location on screen both on the X and the Y
   * axis.
   * 
   * @return The allowable offset to generate simplified geometries.
   */
  public double getMaxAllowableOffset() {
    return params.maxAllowableOffset;
  }

  /**
   * Sets the allowable offset to generate simplified geometries. The
   * maxAllowableOffset refers to the location on screen both on the X and the Y
   * axis.
   * 
   * @param maxAllowableOffset
   *          The allowable offset to generate simplified geometries.
   */
  public void setMaxAllowableOffset(double maxAllowableOffset) {
    // Only values above 0 are sent. The default of 0, or a negative value, leaves
    // maxAllowableOffset out of the request.
    params.maxAllowableOffset = maxAllowableOffset;
  }

  /**
   * Returns layer's definition expressions.
   * 
   * @return Layer's definition expressions.
   */
  public Map<String, String> getLayerDefs() {
    return params.layerDefs;
  }

  /**
   * Sets a layer's definition expressions.
   * 
   * @param layerDefs
   *          The layer's definition expressions.
   */
  public void setLayerDefs(Map<String, String> layerDefs) {
    // A HashMap is stored itself, not copied, so later edits by the caller change the request. Any
    // other Map type is copied into a new HashMap.
    // A null or empty map sends no layerDefs.
    params.layerDefs = (layerDefs == null || layerDefs instanceof HashMap) ? (HashMap<String, String>) layerDefs
        : new HashMap<String, String>(layerDefs);
  }

  /**
   * Sets The geometry (location and shape) to be identified. point: The x and y
   * coordinate values for a point must be simple in this case. multiPoint: An
   * array of xs and ys define a point in space. Points in the SR of mapExtent.
   * polyline: An array of paths, where each path is an array of x and y coords.
   * polygon: An array of rings, where each ring is an array of x and y coords.
   * envelope: An array containing four simple points in this order: (xmin,
   * ymin), (xmax, ymin), (xmax, ymax), (xmin, ymax)
   * 
   * @param geometry
   *          Location and shape to be identified.
   */
  public void setGeometry(Geometry geometry) {
    params.geometry = geometry;
  }

  /**
   * Returns The geometry (location and shape) to be identified.
   * 
   * @return The geometry (location and shape) to be identified.
   */
  public Geometry getGeometry() {
    return params.geometry;
  }

  /**
   * Sets the extent or bounding box of the map displayed in the client. The
   * unit of measurement of the mapExtent parameter is the same as the unit for
   * the current map.
   * 
   * @param mapExtent
   *          The extent or bounding box of the map displayed in the client.
   */
  public void setMapExtent(Envelope mapExtent) {
    params.mapExtent = mapExtent;
  }

  /**
   * Returns the extent or bounding box of the map displayed in the client.
   * 
   * @return The extent or bounding box of the map displayed in the client.
   */
  public Envelope getMapExtent() {
    return params.mapExtent;
  }

  /**
   * Sets the well-known ID (WKID) of the spatial reference of the map
   * displayed. If none is set, the spatial reference of the map service is
   * assumed.
   * 
   * @param sr
   *          The wel-known ID (WKID) of the spatial reference.
   */
  public void setSpatialReference(SpatialReference sr) {
    params.spatialReference = sr;
  }

  /**
   * Returns The well-known ID (WKID) of the spatial reference.
   * 
   * @return The well-known ID (WKID) of the spatial reference.
   */
  public SpatialReference getSpatialReference() {
    return params.spatialReference;
  }

  /**
   * Sets the layer filter option.
   * 
   * @param layerMode
   *          The layer filter option.
   */
  public void setLayerMode(int layerMode) {
    // There is no range check. Values other than ALL_LAYERS, VISIBLE_LAYERS and TOP_MOST_LAYER are
    // kept as given and sent as "all".
    params.layerMode = layerMode;
  }

  /**
   * Returns layer filter option.
   * 
   * @return Layer filter option
   */
  public int getLayerMode() {
    return params.layerMode;
  }

  /**
   * Sets layers to perform identify upon.
   * 
   * @param layers
   *          The identifiers of the layers to perform identify on.
   */
  public void setLayers(int[] layers) {
    // The array is kept, not copied. A null or empty array sends only the mode, e.g. "visible",
    // with no layer list.
    params.layers = layers;
  }

  /**
   * Returns The identifier for the layer to perform identified on.
   * 
   * @return The identifier for the layer to perform identified on.
   */
  public int[] getLayers() {
    return params.layers;
  }

  /**
   * Sets the display width, in pixels, of the map displayed in the client.
   * 
   * @param mapWidth
   *          The display width, in pixels, of the map displayed in the client.
   */
  public void setMapWidth(int mapWidth) {
    params.mapWidth = mapWidth;
  }

  /**
   * Returns the display width, in pixels, of the map displayed in the client.
   * 
   * @return The display width, in pixels, of the map displayed in the client.
   */
  public int getMapWidth() {
    return params.mapWidth;
  }

  /**
   * Sets the display height, in pixels, of the map displayed in the client.
   * 
   * @param mapHeight
   *          The display height, in pixels, of the map displayed in the client.
   */
  public void setMapHeight(int mapHeight) {
    params.mapHeight = mapHeight;
  }

  /**
   * Returns the display height, in pixels, of the map displayed in the client.
   * 
   * @return The display height, in pixels, of the map displayed in the client.
   */
  public int getMapHeight() {
    return params.mapHeight;
  }

  /**
   * Sets dot per inch (DPI) display setting of the screen.
   * 
   * @param dpi
   *          Dot per inch (DPI) display setting of the screen.
   */
  public void setDPI(int dpi) {
    params.dpi = dpi;
  }

  /**
   * Retuns the dot per inch (DPI) display setting of the screen.
   * 
   * @return The dot per inch (DPI) display setting of the screen.
   */
  public int getDPI() {
    return params.dpi;
  }

  /**
   * Sets the tolerance in pixels for searching graphics around the point. If
   * the identify point is-outside the boundary of the polygon, and if the
   * tolerance is larger than the distance from the point to the polygon
   * boundary, a result is returned.
   * 
   * @param tolerance
   *          The tolerance in pixels for searching graphics around the point.
   */
  public void setTolerance(int tolerance) {
    // The default is 5 pixels.
    params.tolerance = tolerance;
  }

  /**
   * Returns the tolerance in pixels for searching graphics around the point.
   * 
   * @return The tolerance in pixels for searching graphics around the point.
   */
  public int getTolerance() {
    return params.tolerance;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash and equality depend only on the wrapped request, so two parameter objects are equal
    // exactly when their requests are equal. A null request counts as 0 in the hash.
    result = prime * result + ((params == null) ? 0 : params.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    IdentifyParameters other = (IdentifyParameters) obj;
    if (params == null) {
      if (other.params != null)
        return false;
    } else if (!params.equals(other.params))
      return false;
    return true;
  }
}
