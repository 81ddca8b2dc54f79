package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>
 *   Tiled layer that loads its tiles from local file sources instead of an
 *   ArcGIS tiled service. The ArcGISLocalTiledLayer is created with the
 *   location (file path, local or remote url) of the tile cache to display.
 * </p>
 *
 */
public class ArcGISLocalTiledLayer extends TiledLayer {

	/**
	 * <p>
	 * Constructor. Creates an ArcGISLocalTiledLayer based on the specified
	 * URL or file path.
	 * </p>
	 *
	 * @param url
	 *            The location of the tile cache, as a URL or file path.
	 */
	public ArcGISLocalTiledLayer(String url) {
		// Passes true to the superclass and runs initLayer here on the calling thread, so the
		// layer is set up before the constructor returns.
		super(url, true);
		initLayer();
	}

	@Override
	protected long create() {
		// layer native handle
		return nativeCreateLayer();
	}

	@Override
 	protected void initLayer() {
		// A handle left by an earlier call is kept; a native layer is created only while the
		// handle is 0.
		if (nativeHandle == 0)
			nativeHandle = create();

		if (0 == nativeHandle) {
			// the native layer could not be created
			changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));
			return;
		}
		try {
			// get tile provider info
			String tileSourceInfoFile = new URL(getUrl()).getFile();
			if(!nativeInitLayer(nativeHandle, tileSourceInfoFile)) {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
			} else
				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} catch (MalformedURLException e) {
			Log.e("ArcGIS", "url =" + getUrl(), e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
		}
	}

 	native long nativeCreateLayer();

	/* get layer info */
	native boolean nativeInitLayer(long handle, String tileSourceFile);
}
