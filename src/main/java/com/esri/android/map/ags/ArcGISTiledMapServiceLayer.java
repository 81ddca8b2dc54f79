package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.executor.attachment.MapServiceInfoTask;
import com.esri.core.internal.attachment.TileKey;
import com.esri.core.internal.executor.attachment.TileRequestTask;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.metadata.MapServiceInfo;
import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>
 * Implementation of a tiled map service layer created from an Map Service from
 * ArcGIS Server.
 * </p>
 * 
 * <p>
 * Basic map can be created as easy as following:
 * </p>
 * 
 * <pre>
 * ArcGISTiledMapServiceLayer baseLayer = new ArcGISTiledMapServiceLayer(getResources()
 *		.getString(R.string.ags_server));
 * map.addLayer(baseLayer);
 * </pre>
 * 
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {
	
	/**
	 * Null until background initialization has read the service info, so getLayers returns null
	 * before then.
	 */
	private ArcGISLayerInfo[] layers = null;
	
	/**
	 * Stays null when the service reports no layers, while layers becomes an empty array.
	 */
	private ArcGISLayerInfo[] allLayers = null;

	private String serviceName = null;
	private String capabilities = null;

	
	/**
	 * <p>
	 * Constructor. Creates an ArcGISTiledMapServiceLayer based on the specified
	 * URL. The layer is initialized in the background.
	 * </p>
	 * 
	 * <pre>
	 * ArcGISTiledMapServiceLayer baseLayer = new ArcGISTiledMapServiceLayer(
	 * 		getResources().getString(R.string.ags_tiled));
	 * map.addLayer(baseLayer);
	 * </pre>
	 * 
	 * @param url
	 *            A URL that points to a tiled map service in ArcGIS Server. Can
	 *            be secure(https) or insecure(http).
	 */
	public ArcGISTiledMapServiceLayer(String url) {
		this(url, null, null);
	}

	/**
	 * <p>
	 * Constructor. Creates an ArcGISTiledMapServiceLayer based on the specified
	 * URL with provided initial extent.
	 * </p>
	 * 
	 * @param url
	 *            A URL that points to a tiled map service in ArcGIS Server. Can
	 *            be secure(https) or insecure(http).
	 * 
	 * @param envelope
	 *            The initial extent of the layer. If not set, use the full
	 *            extent of the ArcGISTiledMapServiceLayer.
	 * @deprecated replaced by {@link #ArcGISTiledMapServiceLayer(String)}
	 */
	@Deprecated
	public ArcGISTiledMapServiceLayer(String url, Envelope envelope) {
		this(url, null, envelope);
	}
	
	/**
	 * <p>
	 * Constructor. Creates an ArcGISTiledMapServiceLayer based on the specified
	 * URL with user credentials and initial extent.
	 * </p>
	 * 
	 * @param url
	 *            A URL that points to a tiled map service in ArcGIS Server. Can
	 *            be secure(https) or insecure(http).
	 * 
	 * @param payload
	 *            The login credential object of the layer.
	 *            Set up this property when you want to secure the ArcGISTiledMapServiceLayer 
	 *            from AGS(ArcGIS Server) By Basic Authentication, and pass it with the URL. 
	 *            If not set, then the service is not secure.
	 * 
	 * @param envelope
	 *            The initial extent of the layer. If not set, use the full
	 *            extent of the ArcGISTiledMapServiceLayer.
	 * @deprecated replaced by {@link #ArcGISTiledMapServiceLayer(String, UserCredentials)}
	 */
	@Deprecated
	public ArcGISTiledMapServiceLayer(String url, UserCredentials payload, Envelope envelope) {
		super(url);

		// Set information for secured service
		AuthBase.registerCredentials(url, payload);
		// A non-null envelope is taken as WGS84 (4326) coordinates; initLayer projects it into the
		// service spatial reference later.
		setInitialExtent(envelope);
		
		// Credentials are registered above before this task is queued. The constructor returns
		// before the service is contacted. If the executor rejects the task, nothing runs and no
		// status change is reported.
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
	 * Constructor. Creates an ArcGISTiledMapServiceLayer based on the specified
	 * URL and user credentials.
	 * </p>
	 * 
	 * @param url
	 *            A URL that points to a tiled map service in ArcGIS Server. Can
	 *            be secure(https) or insecure(http).
	 * 
	 * @param payload
	 *            The login credential object of the layer.
	 *            Set up this property when you want to secure the ArcGISTiledMapServiceLayer 
	 *            from AGS(ArcGIS Server) By Basic Authentication, and pass it with the URL. 
	 *            If not set, then the service is not secure.
	 * 
	 */
	public ArcGISTiledMapServiceLayer(String url,UserCredentials payload) {
		this(url, payload, null);
	}

	/**
	 * Not intended to be invoked by developer. Initializes the layer.
	 */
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
				MapServiceInfoTask serviceTask = new MapServiceInfoTask(getUrl());
				// Blocks until the service answers; this runs on the executor thread, not the
				// constructor's.
				MapServiceInfo info = serviceTask.execute();
								
				this.serviceName = info.getName();
				this.capabilities = info.getCapabilities();
				setFullExtent(info.getFullExtent());
				// Must be set before the initial extent is projected below, which reads it back as
				// the target.
				setDefaultSpatialReference(info.getSpatialReference());

				//load layers
				LayerInfo[] layersInfo = info.getLayers();
				if (layersInfo != null) {
					ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();
					// The call fills the list passed in, which becomes layers; its return value
					// becomes allLayers.
					allLayers = ArcGISDynamicMapServiceLayer.buildLayerInfos(layersInfo, layers, null);
					this.layers = layers.toArray(new ArcGISLayerInfo[0]);
				} else {
					layers = new ArcGISLayerInfo[0];
				}
				
				// set layer info
				com.esri.core.internal.metadata.TileInfo tileInfo = info.getTileInfo();
				// Parallel arrays: index i holds the scale and resolution of level i in service
				// order. A null tile info throws here and ends as status -1001.
				double[] scales = new double[tileInfo.levelsOfDetail.size()];
				double[] resolutions = new double[scales.length];
				for (int i = 0; i < tileInfo.levelsOfDetail.size(); i++) {
					scales[i] = tileInfo.levelsOfDetail.get(i).getScale();
					resolutions[i] = tileInfo.levelsOfDetail.get(i).getResolution();
				}
				
				setTileInfo(new TileInfo(tileInfo.origin, scales, resolutions, scales.length,
						tileInfo.dpi, tileInfo.tileWidth, tileInfo.tileHeight));
				
				// project initialExtent if required
				if (getInitialExtent() == null)
					setInitialExtent(info.getInitialExtent());
				else {
					// Projects from 4326 into the service spatial reference, so a caller's
					// envelope must be in geographic coordinates.
					Geometry geom = GeometryEngine.project(getInitialExtent(),
							SpatialReference.create(4326),
							getDefaultSpatialReference());

					setInitialExtent((Envelope) geom);
				}
				
				// Runs last, after full extent, spatial reference, tile info and initial extent
				// are all set.
				super.initLayer();

			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				// Security failures report their own code as the status; every other failure,
				// runtime ones included, maps to -1001.
				if (e instanceof EsriSecurityException)
					changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
							.getCode()));
				else					
					changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
			}
		}
	}

	private void loadLayers(LayerInfo[] layersInfo) {
		if (layersInfo != null) {
			ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();
			this.allLayers = ArcGISDynamicMapServiceLayer.buildLayerInfos(layersInfo, layers, null);
			this.layers = layers.toArray(new ArcGISLayerInfo[0]);
		} else {
			layers = new ArcGISLayerInfo[0];
		}
	}
	
 	/**
	 * Gets the top-level layers(without recursively get sub layers) of the map
	 * service. Note: layers in a map service does not necessarily have the same
	 * spatial reference system. Client(upper layer) should be aware of the layer
	 * definition(visibility, definition expression) before adding them to the MapView.
	 * 
	 * @return The Array of ArcGISLayerInfo objects.
	 */
	public ArcGISLayerInfo[] getLayers() {
		return this.layers;
	}

	/**
	 * Gets all layers of the map service. Note: layers in a map service does
	 * not necessarily have the same spatial reference system. Client(upper
	 * layer) should be aware of the layer definition(visibility, definition
	 * expression) before adding them to the MapView.
	 * 
	 * @return The Array of ArcGISLayerInfo objects.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/**
	 * Gets name of the service.
	 * 
	 * @return the name of the service.
	 */
	@Override
	public String getName() {
		return serviceName;
	}

	/**
	 * Gets the map service capabilities supported by ArcGIS Server.
	 * 
	 * @return the map service capabilities.
	 */
	public String getCapabilities() {
		return capabilities;
	}

	/**
	 * Implementation of getting tile image raw data from ArcGIS Server.
	 * 
	 * @param level
	 *            The scale level of the tile in the tile pyramid.
	 * @param col
	 *            The column id of the tile in the tile pyramid.
	 * @param row
	 *            The row id of the tile in the tile pyramid.
	 * 
	 * @return tile image data
	 */
	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		// A new task per tile, keyed by the current URL with level, column and row.
		TileRequestTask tileTask = new TileRequestTask(
				new TileKey(getUrl(), level, row, col));
		return tileTask.execute();
	}

}
