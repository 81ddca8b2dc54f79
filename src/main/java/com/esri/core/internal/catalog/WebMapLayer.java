package com.esri.core.internal.catalog;

import android.util.Log;

import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.attachment.ServiceInfoTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A WebMapLayer represents a layer that is either a base map or operational.
 * 
 * It can be dervived from an ArcGIS REST Map Service, or reveal a URL to a
 * basemap image layer.
 * 
 */
public class WebMapLayer {
	String url;
	String id;
	boolean visible = true;
	float opacity = 1.0f;
	String title;
	String itemId;
	boolean reference;
	public boolean _isBaseLayer;
	List<Integer> visibleLayers;
	List<Integer> displayLevels;
	List<Integer> bandIds;

	public enum Type {
		ArcGIS, OpenStreetMap, BingMapsAerial, BingMapsRoad, BingMapsAerialWithLabels
	}

	/**
	 * Stays ArcGIS unless a recognised "type" value is parsed.
	 */
	Type type = Type.ArcGIS;

	/**
	 * The different modes in which geodatabase layers in the web map
	 * collections can be incorporated into the map.
	 */
	public enum Mode {
		SNAPSHOT, ONDEMAND, SELECTION
	}

	/**
	 * Stays ONDEMAND when no "mode" value is parsed.
	 */
	Mode mode = Mode.ONDEMAND;
	boolean featureCollection;
	ArrayList<FeatureSet> featureSets = new ArrayList<FeatureSet>();
	String layerDefinitionOverride = null;
	ArrayList<String> layerDefinitions = new ArrayList<String>();

	private HashMap<Integer, PopupInfo> popupInfos = null;

	protected WebMapLayer() {
	}

	protected WebMapLayer(String title, String url) {
		this.title = title;
		this.url = url;
	}

	/**
	 * @return A url that references a MapService, either classic or Ags OnLine.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Used to determine if the layer is visible for a given map.
	 * 
	 * @return True if the layer is visible, false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return When a map service layer is added to a map, a layer definition
	 *         may be used to utilize a subset of features for display. The
	 *         layer definition that defines the layer, and which is represented
	 *         as a dictionary of dictionaries.
	 */
	public String getLayerDefinitionOverride() {
		return layerDefinitionOverride;
	}

	/**
	 * @return A value between 0 and 1.0 that determines how transparent the
	 *         server layer appears in the map. If 1.0, the layer is fully
	 *         opaque. If 0, the layer is transparent.
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * @return The title of the layer.
	 */
	public String getTitle() {
		try {
			if (title == null) {
				// Derived from the part of the url after "services/", with slashes replaced by
				// underscores, then cached. For example, ".../rest/services/World/Topo/MapServer"
				// gives "World_Topo_MapServer". Without that segment the url itself is returned
				// and nothing is cached.
				title = url.split("services/")[1].replace("/", "_");
			}
		} catch (Exception ex) {
			return url;
		}

		return title;
	}

	/**
	 * @return This property will contain the itemId of another item in ArcGIS
	 *         Online whose layer you wish to reference.
	 */
	public String getItemId() {
		return itemId;
	}

	public boolean isReference() {
		return false;
	}

	/**
	 * @return An array of IDs of the layers that should be visible for a given
	 *         map (by setting the corresponding value of each element to true).
	 *         Only applicable for ArcGIS type layers and represents the subset
	 *         of layers being used in the map out of the total layers available
	 *         in the source.
	 */
	public int[] getVisibleLayers() {
		// An empty list returns null here. The display-level and band getters return an empty
		// array for an empty list instead. Each call returns a new array.
		if (visibleLayers == null || visibleLayers.size() == 0)
			return null;
		Integer[] arr = visibleLayers.toArray(new Integer[0]);
		int[] primArr = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			primArr[i] = arr[i].intValue();
		}
		return primArr;
	}

	/**
	 * @return An array of integer values representing the zoom levels that
	 *         should be turned on (by setting the corresponding value of each
	 *         element to true).
	 */
	public int[] getDisplayLevels() {
		if (displayLevels == null)
			return null;
		Integer[] arr = displayLevels.toArray(new Integer[0]);
		int[] primArr = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			primArr[i] = arr[i].intValue();
		}
		return primArr;
	}

	/**
	 * @return The visible band ids for this layer if null, all band Ids are
	 *         visible.
	 */
	public int[] getBandIds() {
		if (bandIds == null)
			return null;
		Integer[] arr = bandIds.toArray(new Integer[0]);
		int[] primArr = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			primArr[i] = arr[i].intValue();
		}
		return primArr;
	}

	public Mode getMode() {
		return mode;
	}

	public Type getType() {
		return type;
	}

	public Map<Integer, PopupInfo> getAllPopUpInfos() {
		return popupInfos;
	}

	public boolean isFeatureCollection() {
		return featureCollection;
	}

	public ArrayList<FeatureSet> getFeatureSets() {
		return featureSets;
	}

	public ArrayList<String> getLayerDefinitions() {
		return layerDefinitions;
	}

	/*
	 * Takes in a JsonParser used to construct one of the following:
	 * 
	 * (1) an operational layer configuration
	 * 
	 * (2) the base map configuration
	 * 
	 * Note: If the data for the web map is at the layer level, you need to specify the id of the child layer. 
	 * By default the id of a group layer is 0.
	 */
	protected static WebMapLayer fromJson(JsonParser response) throws CatalogException {
		// Returns null unless the parser is at START_OBJECT. On success, the parser ends on the
		// layer's END_OBJECT. Popup infos are keyed by sublayer id, or by 0 for a layer-level
		// popup.
		try {
			if (response.getCurrentToken() != JsonToken.START_OBJECT)
				return null;

			WebMapLayer webMapLayer = new WebMapLayer();
			HashMap<Integer, PopupInfo> pis = new HashMap<Integer, PopupInfo>();
			boolean shouldRetrieveLayerLevel = false;

			JsonToken token;
			while ((token = response.nextToken()) != JsonToken.END_OBJECT) {
				String name = response.getCurrentName();
				token = response.nextToken();

				/*
				 * The following are properties for any webmap layer.
				 */
				if ("url".equals(name)) {
					webMapLayer.url = response.getText();
				} else if ("layers".equals(name)) {
					/*
					 * The layers parameter is found when retrieving layer
					 * information from a group layer.
					 */
					while (response.nextToken() != JsonToken.END_ARRAY) {
						int currentId = -1;
						PopupInfo pi = null;
						// Any "layers" element switches popup lookup to per-sublayer URLs. A later
						// top-level or feature-collection popupInfo switches it back, so the last
						// one parsed decides.
						shouldRetrieveLayerLevel = true;
						while ((token = response.nextToken()) != JsonToken.END_OBJECT) {
							name = response.getCurrentName();
							token = response.nextToken();
							if ("id".equals(name)) {
								int id = response.getIntValue();
								currentId = id;
								if (pi != null) {
									pis.put(currentId, pi);
									currentId = -1;
									pi = null;
								}

							} else if ("popupInfo".equals(name)) {
								// A null popupInfo is ignored and does not consume the pending id.
								if (!token.equals(JsonToken.VALUE_NULL)) {
									pi = PopupInfo.fromJson(response);
									if (currentId != -1) {
										pis.put(currentId, pi);
										currentId = -1;
										pi = null;
									}
								}
							} else {
								response.skipChildren();
							}
						}
					}
				} else if ("popupInfo".equals(name)) {
					PopupInfo p = PopupInfo.fromJson(response);
					// A layer-level popup is stored under key 0 and overwrites any sublayer 0
					// entry.
					pis.put(new Integer(0), p);
					shouldRetrieveLayerLevel = false;
				} else if ("layerDefinition".equals(name)) {
					// Kept as raw JSON text. readTree consumes the whole subtree, so no skipping
					// is needed.
					webMapLayer.layerDefinitionOverride = new ObjectMapper().readTree(response).toString();
				} else if ("visibility".equals(name)) {
					webMapLayer.visible = response.getBooleanValue();
				} else if ("opacity".equals(name)) {
					webMapLayer.opacity = response.getFloatValue();
				} else if ("title".equals(name)) {
					webMapLayer.title = response.getText();
				} else if ("itemId".equals(name)) {
					webMapLayer.itemId = response.getText();
				} else if ("type".equals(name)) {
					/*
					 * In WebMapLayer, the type represents a well-known layer
					 * type such as OpenStreetMap, Bing Maps, or ArcGIS for a
					 * map service.
					 */
					String type = response.getText();
					if (type != null) {
						// Well-known types replace the url with the type name, so url is non-null
						// for them. "BingMapsHybrid" maps to BingMapsAerialWithLabels. Any other
						// non-null type resets to ArcGIS.
						if (type.equals("OpenStreetMap")) {
							webMapLayer.type = Type.OpenStreetMap;
							webMapLayer.url = "OpenStreetMap";
						} else if (type.equals("BingMapsAerial")) {
							webMapLayer.type = Type.BingMapsAerial;
							webMapLayer.url = "BingMapsAerial";
						} else if (type.equals("BingMapsRoad")) {
							webMapLayer.type = Type.BingMapsRoad;
							webMapLayer.url = "BingMapsRoad";
						} else if (type.equals("BingMapsHybrid")) {
							webMapLayer.type = Type.BingMapsAerialWithLabels;
							webMapLayer.url = "BingMapsAerialWithLabels";
						} else {
							webMapLayer.type = Type.ArcGIS;
						}
					}
				} else if ("mode".equals(name)) {
					// 0 is SNAPSHOT and 1 is ONDEMAND. Any other number is SELECTION.
					int m = response.getIntValue();
					if (m == 0) {
						webMapLayer.mode = Mode.SNAPSHOT;
					} else if (m == 1) {
						webMapLayer.mode = Mode.ONDEMAND;
					} else {
						webMapLayer.mode = Mode.SELECTION;
					}
				} else if ("displayLevels".equals(name)) {
					webMapLayer.displayLevels = new ArrayList<Integer>();
					while (response.nextToken() != JsonToken.END_ARRAY) {
						try {
							webMapLayer.displayLevels.add(Integer.valueOf(response.getIntValue()));
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("visibleLayers".equals(name)) {
					webMapLayer.visibleLayers = new ArrayList<Integer>();
					while (response.nextToken() != JsonToken.END_ARRAY) {
						try {
							// Read as text, so numbers given as strings such as "3" are accepted.
							// Values that do not parse are dropped.
							webMapLayer.visibleLayers.add(Integer.valueOf(Integer.parseInt(response.getText())));
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("bandIds".equals(name)) {

					webMapLayer.bandIds = new ArrayList<Integer>();

					while (response.nextToken() != JsonToken.END_ARRAY) {
						try {
							webMapLayer.bandIds.add(Integer.valueOf(response.getIntValue()));
						} catch (NumberFormatException ex) {
						}
					}
				}
				/*
				 * WebMapLayer properties for feature collection
				 */
				else if ("id".equals(name)) {
					webMapLayer.id = response.getText();
				} else if ("featureCollection".equals(name)) {
					// Set as soon as the key appears, even when the value is not an object.
					webMapLayer.featureCollection = true;
					if (EsriJsonUtils.atObjectStart(response)) {
						while (response.nextToken() != JsonToken.END_OBJECT) {
							name = response.getCurrentName();
							token = response.nextToken();
							if (name.equals("layers")) {
								if (response.getCurrentToken() == JsonToken.START_ARRAY) {
									while (response.nextToken() != JsonToken.END_ARRAY) {
										if (EsriJsonUtils.atObjectStart(response)) {
											while (response.nextToken() != JsonToken.END_OBJECT) {
												name = response.getCurrentName();
												token = response.nextToken();
												/*
												 * get popup info for the feature
												 * collection
												 */
												if ("popupInfo".equals(name)) {
													PopupInfo p = PopupInfo.fromJson(response);
													// Every feature-collection layer uses key 0, so the
													// last popupInfo parsed wins.
													pis.put(new Integer(0), p);
													shouldRetrieveLayerLevel = false;
												} else if ("layerDefinition".equals(name)) {
													JsonNode node = new ObjectMapper().readTree(response);
													webMapLayer.layerDefinitions.add(node.toString());
												} else if ("featureSet".equals(name)) {
													FeatureSet fs = FeatureSet.fromJson(response, true);
													webMapLayer.featureSets.add(fs);
												} else if ("nextObjectId".equals(name)) {
													response.skipChildren();
												}
											}
										}
									}

								}
							} else {
								response.skipChildren();
							}
						}
					}
				} else {
					response.skipChildren();
				}
			}

			/*
			 * layerDefinition, which contains the popup data, is located under the layer level (if it exists), 
			 * therefore, a layerLevel param needs to be specified to get popup data. 
			 * The layerLevel is specified in the case of a group layer.
			 */
			if (!pis.isEmpty()) {
				// Each popup is completed asynchronously with the layer's service info and scale
				// range. The layer is returned before these tasks finish. Layers without a url get
				// no lookup.
				for (final Map.Entry<Integer, PopupInfo> entry : pis.entrySet()) {
					if (webMapLayer.url != null) {
						// If the map is defined using a group layer, the id
						// represents the layerId of the service we must query
						// in order to get popup information from the group
						// layer. In most cases, the web map contains the group
						// layer id of 0.
						final String[] serviceUrl = new String[] { webMapLayer.url };
						if (shouldRetrieveLayerLevel) {
							// For example, ".../MapServer" with key 2 becomes ".../MapServer/2".
							serviceUrl[0] += "/" + entry.getKey();
						}
						if (entry.getValue() == null)
							continue;

						try {
							ThreadPoolManager.defaultExecutor.submit(new Runnable() {
								@Override
								public void run() {
									try {
										ServiceInfoTask task = new ServiceInfoTask(serviceUrl[0]);
										LayerInfo layerInfo = task.execute();
										PopupInfoUtil.setLayer(
												entry.getValue(), layerInfo);
										entry.getValue().setMinScale(layerInfo.getMinScale());
										entry.getValue().setMaxScale(layerInfo.getMaxScale());
									} catch (EsriServiceException ex) {
										Log.w("ArcGIS", "Operation failed when processing a REST request with response code: " + ex.getCode(), ex);
									} catch (Exception ex) {
									}
								}
							});
						} catch (RejectedExecutionException ex) {
						}
					}
				}
			}
			webMapLayer.popupInfos = pis;
			return webMapLayer;
		} catch (Exception ex) {
			throw new CatalogException("Unable to construct a WebMapLayer.", ex);
		}
	}
}
