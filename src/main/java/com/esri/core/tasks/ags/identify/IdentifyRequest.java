package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

final class IdentifyRequest extends com.esri.core.internal.tasks.TaskParameters {
  private static final long serialVersionUID = 1L;

  /**
   * These are the values of layerMode. They match ALL_LAYERS, VISIBLE_LAYERS and TOP_MOST_LAYER in
   * IdentifyParameters.
   */
  public static final int LAYERS_ALL = 0;
  public static final int LAYERS_VISIBLE = 1;
  public static final int LAYERS_TOP_MOST = 2;

  private static final String TOLERANCE_KEY = "tolerance";
  private static final String MAP_EXTENT_KEY = "mapExtent";
  private static final String SPATIAL_REFERENCE_KEY = "sr";
  private static final String GEOMETRY_KEY = "geometry";
  private static final String GEOMETRY_TYPE_KEY = "geometryType";
  private static final String RETURN_GEOMETRY_KEY = "returnGeometry";
  private static final String LAYER_DEFS_KEY = "layerDefs";

  /**
   * The format of the response.
   */
  String format = "json";

  /**
   * The geometry (location and shape) to be identified.
   */
  Geometry geometry;

  /**
   * The extent or bounding box of the map currently displayed in the client.
   */
  Envelope mapExtent;

  /**
   * The well-known ID (WKID) of the spatial reference of a feature.
   */
  SpatialReference spatialReference;

  /**
   * Specifies which layers to perform the identify operation.
   */
  int layerMode = 0;

  /**
   * The identifiers of the layers.
   */
  int[] layers;

  /**
   * The screen image display width of the map, in pixels.
   */
  int mapWidth = 0;

  /**
   * The screen image display height of the map, in pixels.
   */
  int mapHeight = 0;

  /**
   * The screen image display setting, in dots-per-inch.
   */
  int dpi = 0;

  /**
   * The tolerance distance from where the results should be identified.
   */
  int tolerance = 5;

  /**
   * True if geometries should be part of the identify result set; false if
   * results should not contain any geometry data.
   */
  boolean returnGeometry = true;

  /**
   * Allowable offset for generating simplified geometries
   */
  double maxAllowableOffset = 0;

  /**
   * Starts empty, so no layerDefs are sent unless entries are added.
   */
  HashMap<String, String> layerDefs = new HashMap<String, String>();

  /**
   * Creates a new identify parameters with default value.
   */
  public IdentifyRequest() {
  }

  private IdentifyRequest(final String url, final Geometry geom, final Envelope mapExtent, final SpatialReference sr,
      final int[] layers, final int mapWidth, final int mapHeight, final int dpi) {
    this.url = url;
    this.geometry = geom;
    this.mapExtent = mapExtent;
    this.layers = layers;
    this.mapWidth = mapWidth;
    this.mapHeight = mapHeight;
    this.dpi = dpi;
    this.spatialReference = sr;
  }

  private IdentifyRequest(final String url, final Geometry geom, final Envelope mapExtent, final SpatialReference sr,
      final int[] layers, final int mapWidth, final int mapHeight, final int dpi, final UserCredentials cred) {
    this.url = url;
    this.geometry = geom;
    this.mapExtent = mapExtent;
    this.layers = layers;
    this.mapWidth = mapWidth;
    this.mapHeight = mapHeight;
    this.dpi = dpi;
    this.spatialReference = sr;
    AuthBase.registerCredentials(url, cred);
  }

  /**
   * Returns the geometry (location and shape) to be identified.
   * 
   * @return Returns the geometry (location and shape) to be identified.
   */
  public final Geometry getGeometry() {
    return geometry;
  }

  /**
   * Returns the extent or bounding box of the map currently displayed in the
   * client.
   * 
   * @return The extent or bounding box of the map currently displayed in the
   *         client.
   */
  public final Envelope getMapExtent() {
    return mapExtent;
  }

  /**
   * Returns the identifier for the layer.
   * 
   * @return The identifier for the layer.
   */
  public final int[] getLayers() {
    return layers;
  }

  /**
   * Returns the display width, in pixels, of the map displayed in the client.
   * 
   * @return Returns the display width, in pixels of the map displayed in the
   *         client.
   */
  public final int getMapWidth() {
    return mapWidth;
  }

  /**
   * Returns the display height, in pixels, of the map displayed in the client.
   * 
   * @return The display height, in pixels, of the map displayed in the client.
   */
  public final int getMapHeight() {
    return mapHeight;
  }

  /**
   * Returns dot per inch (DPI) display setting of the screen.
   * 
   * @return dot per inch (DPI) display setting of the screen.
   */
  public final int getDPI() {
    return dpi;
  }

  /**
   * Returns the layer filter option.
   * 
   * @return The layer filter option.
   */
  public final int getLayerMode() {
    return layerMode;
  }

  /**
   * Returns the tolerance in pixels for searching graphics around the point.
   * 
   * @return The tolerance in pixels for searching graphics around the point.
   */
  public final int getTolerance() {
    return tolerance;
  }

  /**
   * Returns true if geometries should be part of the identify result,
   * otherwise, false.
   * 
   * @return true if geometries should be part of the identify result,
   *         otherwise, false.
   */
  public final boolean getReturnGeometry() {
    return returnGeometry;
  }

  /**
   * Returns layer's definition expressions.
   * 
   * @return Layer's definition expressions.
   */
  public final HashMap<String, String> getLayerDefs() {
    return layerDefs;
  }

  /**
   * Sets a layer's definition expressions.
   * 
   * @param layerDefs
   *          Layer's definition expressions.
   */
  public final void setLayerDefs(HashMap<String, String> layerDefs) {
    this.layerDefs = layerDefs;
  }

  /**
   * Sets whether to return geometries with query operation.
   * 
   * @param returnGeometry
   *          True if the results should include geometries.
   */
  public final void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  /**
   * Sets the layer filter option for the identify operation.
   * 
   * @param layerFilterOption
   *          The layer filter option for the identify operation.
   */
  public final void setLayerMode(int layerFilterOption) {
    this.layerMode = layerFilterOption;
  }

  /**
   * Sets the tolerance distance from where the results should be identified in
   * pixels.
   * 
   * The tolerance value is the number of pixels away from an identified graphic
   * feature.
   * 
   * @param tolerance
   *          The tolerance distance from where the results should be identified
   *          in pixels.
   */
  public final void setTolerance(int tolerance) {
    this.tolerance = tolerance;
  }

  /**
   * Sets the geometry location and shape to be identified.
   * 
   * @param geometry
   *          The location and shape geometry to be identified.
   */
  public final void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  /**
   * Sets the the extent or bounding box of the map currently displayed in the
   * client. The unit of measurement of the extent parameter is the same as the
   * ArcGIS Server map service.
   * 
   * @param mapExtent
   *          The extend or bounding box of the map currently displayed in the
   *          client.
   */
  public final void setMapExtent(Envelope mapExtent) {
    this.mapExtent = mapExtent;
  }

  /**
   * Sets layers which define the layer in the map service to identify.
   * 
   * @param layers
   *          Layers which define the layer in the map service to identify.
   */
  public final void setLayers(int[] layers) {
    this.layers = layers;
  }

  /**
   * Sets the display width, in pixels, of the map or screen as represented in
   * the client.
   * 
   * @param mapWidth
   *          The display width, in pixels, of the map or screen represented in
   *          the client.
   */
  public final void setMapWidth(int mapWidth) {
    this.mapWidth = mapWidth;
  }

  /**
   * Sets the display height, in pixels, of the map or screen represented in the
   * client.
   * 
   * @param mapHeight
   *          The display height, in pixels, of the map or screen represented in
   *          the client.
   */
  public final void setMapHeight(int mapHeight) {
    this.mapHeight = mapHeight;
  }

  /**
   * Sets the dot-per-inch (DPI) display screen setting.
   * 
   * @param dpi
   *          The dot-per-inch (DPI) display screen setting.
   */
  public final void setDPI(int dpi) {
    this.dpi = dpi;
  }

  /**
   * Checks if all necessary parameters are provided for this task and appends
   * "/identify" to the service URL if missing.
   * 
   * @return True if all necessary parameters are provided; otherwise an
   *         exception is thrown.
   */
  @Override
  public final boolean validate() {
    final String url = getUrl();
    if (url == null) {
      throw new EsriServiceException("The URL of a service must be provided to the identify task.");
    }
    // Appended only when missing, so validating twice does not give ".../identify/identify". The
    // stored URL itself is changed.
    if (!url.endsWith("/identify")) {
      setUrl(url + "/identify");
    }

    if (geometry == null) {
      throw new EsriServiceException("A geometry must be provided to the identify task.");
    }

    if (mapExtent == null) {
      throw new EsriServiceException("An extent must be provided to the identify task.");
    }

    // Width, height and DPI default to 0, so each must be set before the task is created.
    if ((mapHeight <= 0) || (mapWidth <= 0) || (dpi <= 0)) {
      throw new EsriServiceException("Height, width and Dot-per-inch (DPI) values must be greater than 0.");
    }
    return true;
  }

  /**
   * Returns The well-known ID (WKID) of the spatial reference of a feature.
   * 
   * @return The well-known ID (WKID) of the spatial reference of a feature.
   */
  public final SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Returns the allowable offset to generate simplified geometries. The
   * maxAllowableOffset refers to the location on screen both on the X and the Y
   * axis.
   * 
   * @return The allowable offset to generate simplified geometries.
   */
  public final double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  /**
   * Sets the allowable offset to generate simplified geometries. The
   * maxAllowableOffset refers to the location on screen both on the X and the Y
   * axis.
   * 
   * @param maxAllowableOffset
   *          The allowable offset to generate simplified geometries.
   */
  public final void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  /**
   * Sets the well-known ID (WKID) of the spatial reference of the map
   * displayed. If none is set, the spatial reference of the map service is
   * assumed.
   * 
   * @param spatialReference
   *          The wel-known ID (WKID) of the spatial reference.
   */
  public final void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  @Override
  public final Map<String, String> generateRequestParams() {
    // Insertion order is kept, so parameters are emitted in the order they are put.
    final HashMap<String, String> params = new LinkedHashMap<String, String>();
    params.put("f", format);

    // Any layerMode outside 0 to 2 matches no case and leaves "all".
    String type = "all";
    switch (layerMode) {
    case LAYERS_ALL:
      type = "all";
      break;
    case LAYERS_VISIBLE:
      type = "visible";
      break;
    case LAYERS_TOP_MOST:
      type = "top";
      break;
    }

    if (layers != null && layers.length > 0) {
      // Example: {3, 7} prints as "[3, 7]", loses its spaces to become "[3,7]", and drops the
      // brackets to give "3,7". In visible mode the result is "visible:3,7".
      String str = Arrays.toString(layers);
      str = str.replaceAll(" ", "");
      final String data = str.substring(1, str.length() - 1);
      params.put("layers", String.format("%1$s:%2$s", type, data));
    } else {
      params.put("layers", type);
    }

    // geometry must not be null here. validate guarantees that when this runs after it.
    params.put(GEOMETRY_TYPE_KEY, EsriJsonUtils.toGeometryTypeName(geometry.getType()));
    try {
      // Without a spatial reference, both geometries are written with SR -1 and no "sr" parameter
      // is sent.
      params.put(GEOMETRY_KEY, GeometryEngine.geometryToJson(
          spatialReference != null ? spatialReference : SpatialReference.create(-1), geometry));
      params.put(MAP_EXTENT_KEY, GeometryEngine.geometryToJson(
          spatialReference != null ? spatialReference : SpatialReference.create(-1), mapExtent));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (spatialReference != null) {
      params.put(SPATIAL_REFERENCE_KEY, Integer.toString(spatialReference.getID()));
    }

    params.put(TOLERANCE_KEY, Integer.toString(tolerance));
    // A map 800 pixels wide and 600 high at 96 DPI becomes "800,600,96".
    params.put("imageDisplay", String.format("%1$d,%2$d,%3$d", mapWidth, mapHeight, dpi));

    if (layerDefs != null && layerDefs.size() > 0) {
      final StringWriter json = new StringWriter();
      try {
        // Written as one JSON object from layer id string to expression, e.g. {"0":"POP > 1000"}.
        // The field order follows HashMap iteration, which is unspecified.
        final JsonGenerator jsonGen = EsriJsonUtils.createJsonGenerator(json);
        jsonGen.writeStartObject();

        for (String key : layerDefs.keySet()) {
          String val = layerDefs.get(key);
          jsonGen.writeStringField(key, val);
        }

        jsonGen.writeEndObject();

        // Closing flushes the generator. The writer only holds the full text after this.
        jsonGen.close();
        params.put(LAYER_DEFS_KEY, json.toString());
      } catch (JsonGenerationException e1) {
        e1.printStackTrace();
      } catch (IOException e2) {
        e2.printStackTrace();
      }
    }

    params.put(RETURN_GEOMETRY_KEY, Boolean.toString(returnGeometry));

    // 0 means no simplification, so only positive values are sent.
    if (maxAllowableOffset > 0) {
      params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
    }

    params.put(RETURN_GEOMETRY_KEY, Boolean.toString(returnGeometry));

    return params;
  }

}
