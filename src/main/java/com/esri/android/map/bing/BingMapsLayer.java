package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.map.bing.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;

/**
 * <p>
 * Implementation of Bing map layer.
 * </p>
 * 
 * <p>
 * BingMapsLayer can be created as easy as following:
 * </p>
 * 
 * <pre>
 * BingMapsLayer bingMapsLayer = new BingMapsLayer(&quot;your_bing_map_application_id&quot;, MapStyle.Road);
 * 
 * MapView mapView = new MapView(getApplicationContext());
 * mapView.addLayer(bingMapsLayer);
 * </pre>
 * 
 */
public class BingMapsLayer extends TiledServiceLayer {
	
	/**
	 * 102100 is Web Mercator. The extent spans ±20037508.34 m, which is π × 6378137 m, half the
	 * circumference of the sphere it uses.
	 */
	public static final int BING_MAPS_SPATIAL_REFERENCE_WKID = 102100;
	public static final double BING_MAPS_XMIN = -20037508.34278;
	public static final double BING_MAPS_YMIN = -20037508.34278;
	public static final double BING_MAPS_XMAX = 20037508.34278;
	public static final double BING_MAPS_YMAX = 20037508.342787;
	
	/**
	 * Matches the scale tables: 295828763.795777 / 78271.5169639999 ≈ 3779.5 = 96 / 0.0254 pixels
	 * per metre.
	 */
	public static final int initWithDpi = 96;
	
	private static Bitmap logoBitmap = null;
	/**
	 * 23 levels, each half the previous one (78271.517 → 39135.758). This must stay the same
	 * length as scales, because scales.length is passed as the level count.
	 */
	private static final double[] resolutions = {
		78271.5169639999, 39135.7584820001, 19567.8792409999,
		9783.93962049996, 4891.96981024998, 2445.98490512499,
		1222.99245256249, 611.49622628138, 305.748113140558,
		152.874056570411, 76.4370282850732, 38.2185141425366,
		19.1092570712683, 9.55462853563415, 4.77731426794937,
		2.38865713397468, 1.19432856685505,
		0.597164283559817, 0.298582141647617,
		0.149291070823808, 0.074645535411904,
		0.037322767705952, 0.018661383985268 };

	private static final double[] scales = { 295828763.795777,
			147914381.897889, 73957190.948944, 36978595.474472, 
			18489297.737236, 9244648.868618, 4622324.434309,
			2311162.217155, 1155581.108577, 577790.554289,
			288895.277144, 144447.638572, 72223.819286, 36111.909643,
			18055.954822, 9027.977411, 4513.988705, 2256.994353, 1128.497176,
			564.248588, 282.124294, 141.062147, 70.531074 };		

	/**
	 * Specify the map style of the layer.
	 * 
	 */
	public enum MapStyle {
		Aerial, AerialWithLabels, Road;
	};

	private static String apiVersion = "V1";
	/**
	 * Built once at class load from apiVersion.
	 */
	private static String metadataBaseUrl = "http://dev.virtualearth.net/REST/"+apiVersion + "/Imagery/Metadata/";
	

	private MapStyle mapStyle = MapStyle.Road;
	private String mapVersion = "v1";
	private String culture = "en-US"; // select default culture as en-US
	private String appId = null;
	private URL logoUrl;
	private BingMapsResult result;
	

	/**
	 * Get the optional URL of the Microsoft Bing Maps logo, which you may
	 * display for copyright reasons.
	 */	
	public URL getLogoUrl() {
		return logoUrl;
	}

	/**
	 * <p>
	 * Constructor. Creates an BingMapsLayer based on the specified map style.
	 * </p>
	 * 
	 * @deprecated replaced by {@link #BingMapsLayer(String, MapStyle)}
	 * @param appId
	 *            The Microsoft Bing Maps application id for authenticating the
	 *            application
	 * @param mapStyle
	 *            The Bing Maps map style
	 * @param envelope
	 *            The initial extent of the layer.
	 */
	@Deprecated
	public BingMapsLayer(String appId, MapStyle mapStyle, Envelope envelope) {

		// Only a starting URL; loadMetadata replaces it with the tile URL template returned by the
		// service.
		super(metadataBaseUrl);
		
		this.appId = appId;
		this.mapStyle = mapStyle;
		
		this.isBingMap = true;
		
        setInitialExtent(envelope);

		// initLayer runs on the shared secondary executor. If the task is rejected, nothing runs
		// and no status change is reported.
		try {
			// init later...
			ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
				public final void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException ree) {
			// the layer is not initialized when the executor refuses the task
		}
	}

	/**
	 * <p>
	 * Constructor. Creates an BingMapsLayer based on the specified map style.
	 * </p>
	 * 
	 * @param appId
	 *            The Microsoft Bing Maps application id for authenticating the
	 *            application
	 * @param mapStyle
	 *            The Bing Maps map style
	 * 
	 */
	public BingMapsLayer(String appId, MapStyle mapStyle) {
		this(appId, mapStyle, null);
	}

	@Override
	protected void initLayer() {

		// A handle from an earlier call is reused; a new native layer is created only while it is
		// 0.
		if (getNativeHandle() == 0)
			nativeHandle = create();

		if (0 == getNativeHandle()) {
			// the native layer could not be created
			changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));			
			Log.e("ArcGIS", "url =" + getUrl());
		} else {
			try {
				// get the map service information
				loadMetadata();
				
				// refresh the map service layer
				setDefaultSpatialReference(SpatialReference
						.create(BING_MAPS_SPATIAL_REFERENCE_WKID));
				setFullExtent(new Envelope(BING_MAPS_XMIN, BING_MAPS_YMIN,
						BING_MAPS_XMAX, BING_MAPS_YMAX));

				// The origin is the top-left corner of the full extent (XMIN, YMAX).
				setTileInfo(new TileInfo(new Point(BING_MAPS_XMIN, BING_MAPS_YMAX), scales,
						resolutions, scales.length, initWithDpi, result.getImageWidth(), result
								.getImageHeight()));
				
				super.initLayer();

			} catch (Exception e) {
				// Any failure, including a missing app id or an empty result list, reports -1005.
				changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_BING_LAYER));			
				Log.e("ArcGIS", "Bing map url =" + getUrl(), e);
			}
		}
	}

	/** 
	 * Load the tile layer's metadata from Bing REST Metadata endpoint
	 */
	final void loadMetadata() throws Exception {
		// The style name is appended to the base, so a style set with setMapStyle only applies on
		// the next load.
		String tileUrl = metadataBaseUrl + mapStyle.name();
		
		Map<String, String> params = createRequestParams();
		JsonParser parser = JsonRequest.getJson(tileUrl, params);
		Response<BingMapsResult> response = new Response<BingMapsResult>(BingMapsResult.class);
		response.fromJson(parser);
		// Only the first result is used; an empty or missing list throws and leaves result and the
		// URL unchanged.
		if (response.getResults() != null && !response.getResults().isEmpty()) {
			result = response.getResults().get(0);
			// update the tile layer's url to load tiles from
			setUrl(result.getImageUrl());
			// record the logo url
			logoUrl = response.getBrandLogoUri();
		} else {
			//there is no layer info returned, cannot be initialized!
			throw new Exception("No Bing Maps information retrieved, unable to create the layer.");
		}
	}

	
	private Map<String, String> createRequestParams() throws Exception {
		// A null or blank id throws before any request is made.
		if (appId == null || appId.trim().length() == 0) {
			//there is no appid specified, cannot be initialized!
			throw new Exception("No Bing Maps application ID defined, unable to create the layer.");
		}
		
		// LinkedHashMap keeps the parameters in insertion order, mv before key.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("mv", mapVersion);
		params.put("key", appId);
		
		return params;
	}

	/**
	 * Implementation of loading a tile image from Bing map server. It is
	 * automatically invoked by layer view.
	 */
	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		String tileUrl = result.getImageUrl();
		// An empty culture is reset and stored as en-US, so later tiles use it too.
		if (culture == null || culture.trim().length() == 0)
			culture = "en-US";
		
		// first pass of tile URL, replace the culture token
		tileUrl = tileUrl.replaceFirst("\\{culture\\}", culture);

		// Subdomains rotate by row, e.g. 4 subdomains and row 6 pick index 2. Row must not be
		// negative, since a negative remainder is no valid index.
		if (result.getImageUrlSubdomains() != null && result.getImageUrlSubdomains().length != 0) {
			// second pass, replace the subdomain with pre-defined URL subdomains
			tileUrl = tileUrl.replaceFirst("\\{subdomain\\}", result.getImageUrlSubdomains()[row
							% result.getImageUrlSubdomains().length]);
		} else {
			throw new Exception("No subdomains have been retrieved: the tile URL cannot be constituted!");
		}

		// last pass, calculate the quadkey and finalize the correct tile URL
		String quadkey = "";
		// One digit per level from level+1 down: bit i-1 of col adds 1 and of row adds 2. Example:
		// level 2, col 3 (011), row 5 (101) gives "213".
		for (int i = level + 1; i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((col & mask) != 0) {
				digit++;
			}
			if ((row & mask) != 0) {
				digit++;
				digit++;
			}
			quadkey += digit;
		}

		tileUrl = tileUrl.replaceFirst("\\{quadkey\\}", quadkey);		

		return AuthorizedRequest.fetchBytes(tileUrl, null);
	}

	/**
	 * Gets the map style of the layer
	 */
	public MapStyle getMapStyle() {
		return mapStyle;
	}

	/**
	 * Updates the map style of the layer
	 * 
	 * @param mapStyle
	 *            New map style to be updated for the layer
	 */
	public void setMapStyle(MapStyle mapStyle) {
		// Takes effect only when the metadata is loaded again, e.g. through refresh.
		this.mapStyle = mapStyle;
	}

	/**
	 * Get Bing Maps version
	 */
	public String getMapVersion() {
		return mapVersion;
	}

	/**
	 * Updates the mapVersion of the BingMapsLayer. You should maintain this
	 * mapVersion when refreshing the layer.
	 * 
	 * @param mapVersion
	 *            The new Bing Maps version to be updated
	 */
	public void setMapVersion(String mapVersion) {
		this.mapVersion = mapVersion;
	}

	/**
	 * Gets the culture of the BingMapsLayer
	 */
	public String getCulture() {
		return culture;
	}

	/**
	 * Updates the culture of the BingMapsLayer. You should maintain this culture
	 * when refreshing the layer.
	 * 
	 * @param culture
	 *            The new culture info to be updated
	 */
	public void setCulture(String culture) {
		this.culture = culture;
	}

	/**
	 * Gets the appid of this layer
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Updates the appid of the BingMapsLayer. You should maintain this appid
	 * when refreshing the layer.
	 * 
	 * @param appId
	 *            The new application id to be updated
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Reloads the layer metadata and clears the tile cache of this layer.
	 */
	public void refresh() {
		// Runs on the secondary executor; a rejected task means no refresh and no error.
		try {
			ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
				public final void run() {
					// Does nothing on a layer that is not initialized yet, so it cannot stand in
					// for initLayer.
					if (isInitialized()) {
						try {
							loadMetadata();
							clearTiles();
						} catch (Exception e) {
							Log.e("ArcGIS", "Re-initialization of the layer failed.", e);
						}
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			// the layer is not refreshed when the executor refuses the task
		}
	}

	/**
	 * Get the Bing logo image, loaded from {@link #getLogoUrl()}.
	 * 
	 * @return the Bing logo bitmap
	 * 
	 */
	public Bitmap getBingLogo() {
		// logoBitmap is static, so the first logo loaded serves every instance. A failed or
		// skipped load leaves it null and is tried again on the next call.
		if (logoBitmap == null && isInitialized()) {
			// load the logo image only if it's not loaded yet and layer is initialized
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPurgeable = true;
	
			InputStream in = null;
			try {
				// check if we have logoUrl loaded
				if (getLogoUrl() != null) {
					in = getLogoUrl().openStream();
					logoBitmap = BitmapFactory.decodeStream(in, null, op);
					
					Log.i("ArcGIS.LifeCycle", "bingLogo is created...");
				}
			} catch (IOException e) {
				Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
				}
			}
		}		
		return logoBitmap;
	}
}
