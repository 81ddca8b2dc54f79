package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.popup.PopupInfo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Abstract class. Represents a layer. Layer classes in the mapping API such
 * as the {@link GraphicsLayer} extend this class.
 */
public abstract class Layer {

	/**
	 * Zero means no native object exists. recycle() resets the handle to zero, so every
	 * native-backed call below checks for zero first.
	 */
	protected volatile long nativeHandle = 0;
	boolean visible = true;
	float opacity = 1.0f;
	String url;
	int urlHashCode;
	MapSurface mapSurface = null;

	/**
	 * Holds 0 before any status arrives, 1 after INITIALIZED, and -1 after any other status. Only
	 * the value 1 counts as initialized.
	 */
	private final AtomicInteger initState = new AtomicInteger(0);

	transient Handler statusHandler = null;
	OnStatusChangedListener statusListener;
	/**
	 * Handler(Callback) binds to the Looper of the constructing thread, so a Layer has to be built
	 * on a thread that has one. The listener then runs on that thread.
	 */
	final transient Handler listenerHandler = new Handler(new Handler.Callback() {

		@Override
		public final boolean handleMessage(Message msg) {
			boolean handled = false;
			// With no listener set, the message goes unhandled and false is returned. The status
			// is read from the "status" key that sendStatusMessage writes.
			if (statusListener != null) {
				Bundle data = msg.getData();
				statusListener.onStatusChanged(Layer.this, OnStatusChangedListener.STATUS.fromInt(data.getInt("status")));
				handled = true;
			}
			return handled;
		}
	});

	/*
	 * Layer title. This is different from the name of the layer.
	 */
	private String title;

	protected abstract long create();

	/**
	 * Recycles/Dispose of any necessary resources. It is called by finalize().
	 */
	public void recycle() {
		// The handle is set to zero under the lock before nativeRelease, so a concurrent or
		// repeated recycle(), such as a later finalize(), cannot release it twice.
		synchronized (this) {
		if (nativeHandle != 0) {
				long temp = nativeHandle;
				nativeHandle = 0;
			nativeRelease(temp);
		}
	}
	}

	/**
	 * Calls {@link #recycle()}.
	 */
	@Override
	protected void finalize() throws Throwable {
		recycle();
	}

	/**
	 * Indicates if the layer is visible.
	 * 
	 * @return Returns a boolean indicating true if the layer is visible, else
	 *         false.
	 */
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Sets the layer visible on the map. You can make a layer not visible on
	 * the Map by calling this method with the parameter visible set to false.
	 * Layers that are not visible are not drawn during map redraw.
	 * 
	 * @param visible
	 *            A boolean indicating if the layer should be visible or not.
	 */
	public void setVisible(boolean visible) {
		// With no native handle nothing happens, and isVisible() keeps returning the previous
		// value.
		if (nativeHandle != 0) {
			nativeSetVisible(nativeHandle, visible);
			this.visible = visible;
		}
	}

	/**
	 * Returns the layer's current opacity setting.
	 * 
	 * @return A floating point number indicating the layer opacity.
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * Sets the layer's opacity. The following code sets the opacity to 50
	 * percent:
	 * 
	 * Layer l; l.setOpacity (0.5f);
	 * 
	 * @param opacity
	 *            A floating point number between 0.0f or 1.0f indicating the
	 *            opacity of the layer as represented on the map,
	 */
	public void setOpacity(float opacity) {
		// As with visibility, the stored opacity only changes once the native layer has accepted
		// it.
		if (nativeHandle != 0) {
				nativeSetOpacity(nativeHandle, opacity);
				this.opacity = opacity;
			}
	}

	/**
	 * Registers for events to indicate the layer has completed initialization
	 * or other status updates.
	 * 
	 * @param listener
	 *            An {@link OnStatusChangedListener} that will be called upon
	 *            layer initialization.
	 */
	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	/**
	 * Method wrapping status changed message passing to the status listener. It
	 * is protected visibility so that subclasses can declare any of their own
	 * handlers to handle this request while perhaps deferring submission to the
	 * superclass handler.
	 * 
	 * @param status
	 *            The new status, one of {@link OnStatusChangedListener.STATUS}.
	 */
	protected void changeStatus(STATUS status) {
		// The state is set before any message is posted, so a listener that calls isInitialized()
		// sees the new state. Any status other than INITIALIZED marks the layer uninitialized.
		setInitialized(status == STATUS.INITIALIZED);
		sendStatusMessage(listenerHandler, status);
		// INITIALIZED goes only to the listener handler. Every other status also goes to
		// statusHandler.
		if (status != STATUS.INITIALIZED) {
			sendStatusMessage(statusHandler, status);
		}
	}

	/**
	 * A null handler makes this a no-op. The message carries the status code under "status" and
	 * the layer in obj.
	 */
	private void sendStatusMessage(Handler handler, STATUS status) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("status", status.getValue());
			message.setData(data);
			message.obj = this;
			handler.sendMessage(message);
		}
	}

	/**
	 * Sets the initialized status.
	 * 
	 * @param initialized
	 *            A boolean indicating true if the resource has been initialized
	 *            else false.
	 */
	private void setInitialized(boolean initialized) {
		initState.set(initialized ? 1 : -1);
	}

	/**
	 * Indicates if the layer has been initialized.
	 * 
	 * @return true if the layer has been initialized.
	 */
	public boolean isInitialized() {
		return (initState.get() == 1);
	}

	/**
	 * Gets the layer name.
	 * 
	 * @return the name of the layer.
	 */
	public String getName() {
		return null;
	}

	/**
	 * Sets the url. Layers that are bound to a service use this to set the
	 * service end point for the layer. This method is also used to compute hash
	 * code of the url.
	 * 
	 * @param url
	 *            Specifies the endpoint for the service that the Layer object
	 *            represents.
	 */
	protected void setUrl(String url) {
		this.url = url;
		// url must not be null, because hashCode() on null throws a NullPointerException before
		// urlHashCode is updated.
		urlHashCode = url.hashCode();
	}

	/**
	 * Returns the layer's URL, if the layer refers to a remote object.
	 * 
	 * @return A string representing the URL.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns hash code computed from the layer's url.
	 * 
	 * @return The hash code of the url.
	 */
	public int getUrlHashCode() {
		return urlHashCode;
	}

	/**
	 * @exclude Set the initial Extent from the layer object.
	 * @param initExtent
	 */
	protected void setInitialExtent(Envelope initExtent) {
		// A null extent or a missing native handle leaves the native initial extent unchanged.
		if (nativeHandle != 0) {
			if(initExtent != null) {
				nativeSetInitialExtent(nativeHandle, initExtent.getXMin(), initExtent.getYMin(), initExtent.getXMax(), initExtent.getYMax());
			}
		}
	}
	
	/**
	 * @exclude Returns the initial Extent from the layer object
	 * @return
	 */
	protected Envelope getInitialExtent(){
		if (nativeHandle != 0) {
			double[] extent= navtiveGetInitialExtent(nativeHandle);
			// The native array is read as xmin, ymin, xmax, ymax, the order setInitialExtent
			// sends. Any other length gives null.
			if(extent!= null && extent.length == 4){
				return new Envelope(extent[0],extent[1],extent[2],
						extent[3]);
			}

		}
		return null;
		
	}
	
	private Envelope fullExtent;
	
	/**
	 * @exclude  Set full extent
	 * @param fullext
	 */
	protected void setFullExtent(Envelope fullext){
		this.fullExtent = fullext;
	}

	/**
	 * Gets the current extent of the map surface this layer is attached to.
	 * 
	 * @return the extent, or null if the layer is not attached.
	 */
	public Polygon getExtent() {
		if (mapSurface != null) {
				return mapSurface.getExtentPolygon();
			}
		return null;
	}
	
	/**
	 * Gets the full extent of this layer.
	 * 
	 * @return The full extent of the Layer.
	 */
	public Envelope getFullExtent() {
		// A full extent stored through setFullExtent wins unless it is empty. Only then is the
		// native layer asked.
		if(fullExtent != null && !fullExtent.isEmpty()){
			return fullExtent;
		}
		if (nativeHandle != 0) {
			double[] extent = nativeGetFullExtent(nativeHandle);
			if (extent != null && extent.length == 4) {
				return new Envelope(extent[0], extent[1], extent[2], extent[3]);
			}
		}
		return null;
	}

	/**
	 * Callback for the spatial reference status. A positive status means the
	 * layer can be used.
	 * 
	 * @param status
	 */
	protected void updateSpatialReferenceStatus(int status) {
		String str = "Layer SpatialReference callback = " + status;
		// Positive statuses report LAYER_LOADED. Both outcomes go to statusHandler only, never to
		// the status listener.
		if (status > 0) {
			sendStatusMessage(statusHandler, STATUS.LAYER_LOADED);
		} else {
			sendStatusMessage(statusHandler, STATUS.fromInt(EsriStatusException.SPATIAL_REFERENCE_INVALID));
		}
	}

	protected Layer(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	/**
	 * With init false, nativeHandle stays zero until a subclass assigns it.
	 */
	protected Layer(boolean init) {
		if(init) {
			// create() runs inside the base constructor, before any subclass field initializers
			// have run, so an override must not rely on its own fields.
			nativeHandle = create();
		}
	}

	public Layer() {
		nativeHandle = create();
	}
	
	protected long getNativeHandle() {
		return nativeHandle;
	}

	protected abstract void initLayer();

	/**
	 * Called by the native renderer to ask the layer for a new image of the given size and
	 * extent. Only layers that draw images on request (DynamicLayer) do anything here.
	 */
	protected void requestImage(int width, int height, double xmin, double ymin, double xmax,
			double ymax) {
	}

	public String getTitle() {
		return title;
	}
	/**
	 * @exclude set the layer title
	 * @param title
	 */
	final void setTitle(String title) {
		this.title = title;
	}

	protected Map<Integer, PopupInfo> popUpInfos;
	
	/**
	 * @exclude Returns the popup info of a sublayer.
	 * @param subLayerID
	 * @return
	 */
	public PopupInfo getPopUpInfo(int subLayerID) {
		return popUpInfos == null ? null : popUpInfos.get(subLayerID);
	}
	
	/**
	 * @exclude
	 * @param popUpInfos
	 */
    public void setPopUpInfos(Map<Integer, PopupInfo> popUpInfos) {
        this.popUpInfos = popUpInfos;
	}

	/**
	 * Returns the SpatialReference of the map view.
	 * 
	 * @return SpatialReference.
	 */
	public SpatialReference getSpatialReference() {
		return mapSurface == null ? null : mapSurface.getSpatialReference();
	}

	/**
	 * Returns the resolution of the map view.
	 * 
	 * @return the resolution
	 */
	public double getResolution() {
		// A detached layer reports NaN resolution and zero width, height and dpi.
		return mapSurface == null ? Double.NaN : mapSurface.getResolution();
	}

	/**
	 * Returns the width of the map view, in pixels.
	 * 
	 * @return the width
	 */
	public int getWidth() {
		return mapSurface == null ? 0 : mapSurface.getWidth();
	}

	/**
	 * Returns the height of the map view, in pixels.
	 * 
	 * @return the height
	 */
	public int getHeight() {
		return mapSurface == null ? 0 : mapSurface.getHeight();
	}
	
	private SpatialReference defaultSpatialReference;
	
	/**
	 * Returns the Default SpatialReference of the webapplicaton
	 * @return
	 */
	public SpatialReference getDefaultSpatialReference(){
		return defaultSpatialReference;
	}
	
	private boolean webMapBaselayer = false;
	
	/**
	 * @exclude 
	 * @return
	 */
	public boolean isWebMapBaselayer() {
		return webMapBaselayer;
	}
	
	/**
	 * @exclude
	 * @param webMapBaselayer
	 */
	final void setWebMapBaselayer(boolean webMapBaselayer) {
		this.webMapBaselayer = webMapBaselayer;
	}
	
	/**
	 * @exclude
	 * @param sr
	 */
	protected void setDefaultSpatialReference(SpatialReference sr){
		this.defaultSpatialReference = sr;
	} 
	protected float getDpi() {
		return mapSurface == null ? 0.0f : mapSurface.getDpi();
	}

	/**
	 * This is synchronized on the layer like recycle(), so the handle cannot be released between
	 * the zero check and nativeLock. It returns 0 when there is no handle, and unlock ignores 0,
	 * so the two can always be paired.
	 */
	protected synchronized long lock() {
		return nativeHandle != 0 ? nativeLock(nativeHandle) : 0;
	}

	protected void unlock(long handle) {
		if (handle != 0) {
			nativeUnlock(handle);
		}
	}

	native void nativeSetInitialExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax);
	native double[] navtiveGetInitialExtent(long nativeHandle);
	native double[] nativeGetFullExtent(long l);
	native void nativeSetVisible(long l, boolean visible);
	native void nativeSetOpacity(long l, float opacity);
	native void nativeRelease(long l);
	
	native long nativeLock(long instanceHandle);
	native long nativeUnlock(long instanceHandle);
	
	
	// Load ArcGIS dependent Libraries
	static volatile boolean staticInitStarted = false;
	static {
		// The flag is set before loading starts, so it is true even if a load throws.
		staticInitStarted = true;
		// Each of these five libraries is loaded on its own; a failure is reported and the rest
		// are still loaded.
		loadOptionalLibrary("Geometry");
		loadOptionalLibrary("SQLite");
		loadOptionalLibrary("Skia");
		loadOptionalLibrary("Tess");
		loadOptionalLibrary("Xml");

		// This load is not caught, so an UnsatisfiedLinkError here fails class initialization
		// and Layer cannot be used.
		System.loadLibrary("GLMapCore");
	}

	private static void loadOptionalLibrary(String name) {
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
}
