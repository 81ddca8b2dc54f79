package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * DynamicLayer is a class that will be used to support client dynamic rendering
 * layer.
 * 
 * To use DynamicLayer, it need to override getImage method of DynamicLayer
 * class to define client rendering logic. Call refresh to regenerate the
 * image when the parameters used by the rendering logic have changed.
 */
public abstract class DynamicLayer extends Layer {

  private static final long VERSION = 1L;

  /**
   * Extent of the latest requestImage. ImageCallback compares its own copy against these fields to
   * drop images for outdated extents.
   */
  double minX;
  double minY;
  double maxX;
  double maxY;

  ImageCallback mImageCallback;

  /**
   * The future reference to pending image task. It can be used to cancel if
   * dynamic layer is recycled.
   */
  Future<?> mPendingTask = null;

  /**
   * Override this method to support client rendering.
   * 
   * @param width
   *          The screen width in pixels of the client control
   * @param height
   *          The screen height in pixels of the client control
   * @param extent
   *          The current extent of the map
   * @return The image as a byte array
   * @throws Exception
   */
  protected abstract byte[] getImage(int width, int height, Envelope extent) throws Exception;

  protected void getImageAsych(final int width, final int height, final Envelope extent,
      final CallbackListener<byte[]> imagecallback) {
    final String url = this.getUrl();

    // Any earlier request is cancelled with interruption, so only the newest submitted task is
    // tracked.
    if (mPendingTask != null) {
      mPendingTask.cancel(true);
    }

    try {
      mPendingTask = ThreadPoolManager.defaultExecutor.submit(new Runnable() {
        @Override
        public void run() {
          ImageTaskListener<byte[]> requestListener = new ImageTaskListener<byte[]>(imagecallback);
          try {
            byte[] image = getImage(width, height, extent);
            // ImageTaskListener forwards only task type 1 to the callback. Any Throwable from
            // getImage, including Errors, goes to onError.
            requestListener.onCompletion((short) 1, image);
          } catch (Throwable t) {
            requestListener.onError(t);
          }
        }
      });

    } catch (RejectedExecutionException e) {
      // The executor refused the task; no image is requested.
    }
  }

  final class ImageCallback implements CallbackListener<byte[]> {
    private double minX;
    double minY;
    double maxX;
    double maxY;

    /**
     * Snapshot of the extent at request time, used to decide later whether the image is still
     * current.
     */
    ImageCallback(double minx, double miny, double maxx, double maxy) {
      this.minX = minx;
      this.minY = miny;
      this.maxX = maxx;
      this.maxY = maxy;
    }

    private void deliverImage(byte[] rawBytes) {
      // An interrupted worker means the task was cancelled, so its image is discarded.
      if (Thread.currentThread().isInterrupted()) {
        String message = "XXXXX" + getUrlHashCode() + ", onCallback";
        return;
      }

      // Check if the current extent of application is equal to the extent of
      // requested image.
      if (this.minX != DynamicLayer.this.minX || this.maxX != DynamicLayer.this.maxX
          || this.minY != DynamicLayer.this.minY || this.maxY != DynamicLayer.this.maxY)
        return;
      // A null image is passed to native code with length 0.
      int len = rawBytes == null ? 0 : rawBytes.length;
      // Once the native handle is 0, images are no longer delivered.
      if (DynamicLayer.this.nativeHandle != 0L)
        DynamicLayer.this.nativeSetImage(getNativeHandle(), this.minX, this.minY, this.maxX,
            this.maxY, rawBytes, len);
    }

    @Override
    public void onCallback(byte[] raw) {
      deliverImage(raw);
    }

    @Override
    public void onError(Throwable e) {
      // Interruptions come from cancel(true) and are not logged. Other errors are logged under
      // "ArcGIS".
      if ((e instanceof InterruptedException) || (e instanceof InterruptedIOException)) {
        String message = "XXXXX" + getUrlHashCode() + ", Interrupted";
      } else
        Log.e("ArcGIS", "ImageCallback.onError", e);
    }

  }

  /**
   * Passes the result of an image task to a callback and clears the pending
   * task.
   */
  final class ImageTaskListener<V> implements TaskListener<V> {

    private final CallbackListener<V> callback;

    public ImageTaskListener(CallbackListener<V> callback) {
      this.callback = callback;
    }

    @Override
    public void onError(Throwable t) {
      this.callback.onError(t);
      // The pending task is cleared only after the callback has run.
      if (this.callback == mImageCallback) {
        mPendingTask = null;
      }
    }

    @Override
    public void onCompletion(short taskType, V value) {
      if (taskType == 1) {
        this.callback.onCallback(value);
      }
      if (this.callback == mImageCallback) {
        mPendingTask = null;
      }
    }
  }

  @Override
  public void recycle() {
    // Pending work is cancelled before the base class recycles the layer.
    cancelPendingTasks();
    super.recycle();
  }

  /**
   * Used to cancel any pending task.
   * 
   */
  public void cancelPendingTasks() {
    try {
      if (mPendingTask != null) {
        // cancel(true) interrupts a running getImage. The reference is cleared either way.
        mPendingTask.cancel(true);
      }
      mPendingTask = null;
    } catch (NullPointerException npe) {
    }
  }

  /**
   * Constructs an instance of dynamic layer.
   * 
   * @param layerUrl
   *          The URL of the layer.
   */
  public DynamicLayer(String layerUrl) {
    setUrl(layerUrl);
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  @Override
  protected void initLayer() {
    SpatialReference layerSR = getDefaultSpatialReference();

    // Without a spatial reference or a non-empty full extent, native initialisation is skipped and
    // the status is set from -1002.
    if (layerSR == null) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
      return;
    }
    int wkid = layerSR.getID();
    String wkt = layerSR.getText();

    Envelope extent = getFullExtent();
    if (extent == null || extent.isEmpty()) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
      return;
    }

    double xmin = extent.getXMin();
    double ymin = extent.getYMin();
    double xmax = extent.getXMax();
    double ymax = extent.getYMax();

    // Both the WKID and the WKT are passed; a failed native init sets the same status as a missing
    // extent.
    if (nativeInitialize(nativeHandle, wkid, wkt, xmin, ymin, xmax, ymax)) {
      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
    }

  }

  /**
   * 
   * Gets the brightness of images in the dynamic layer.
   * 
   * @return The brightness of images in the dynamic layer. Float.NaN if the
   *         layer has no native handle.
   */
  public float getBrightness() {
    // The getters return NaN and the setters do nothing while there is no native handle.
    if (this.nativeHandle != 0L) {
      return this.nativeGetBrightness(this.nativeHandle);
    }
    return Float.NaN;
  }

  /**
   * 
   * Sets the brightness of images in the dynamic layer.
   * 
   * @param brightness
   *          The brightness of images in the dynamic layer.
   */
  public void setBrightness(float brightness) {
    if (this.nativeHandle != 0L)
      this.nativeSetBrightness(this.nativeHandle, brightness);
  }

  /**
   * 
   * Gets the contrast of images in the dynamic layer.
   * 
   * @return The contrast of images in the dynamic layer. Float.NaN if the layer
   *         has no native handle.
   */
  public float getContrast() {
    if (this.nativeHandle != 0L)
      return this.nativeGetContrast(this.nativeHandle);
    return Float.NaN;
  }

  /**
   * 
   * Sets the contrast of images in the dynamic layer.
   * 
   * @param contrast
   *          The contrast of images in the dynamic layer.
   */
  public void setContrast(float contrast) {
    if (this.nativeHandle != 0L)
      this.nativeSetContrast(this.nativeHandle, contrast);
  }

  /**
   * 
   * Gets the gamma of images in the dynamic layer.
   * 
   * @return The gamma of images in the dynamic layer. Float.NaN if the layer
   *         has no native handle.
   */
  public float getGamma() {
    if (this.nativeHandle != 0L)
      return this.nativeGetGamma(this.nativeHandle);
    return Float.NaN;
  }

  /**
   * 
   * Sets the gamma of images in the dynamic layer.
   * 
   * @param gamma
   *          The gamma of images in the dynamic layer.
   */
  public void setGamma(float gamma) {
    if (this.nativeHandle != 0L)
      this.nativeSetGamma(this.nativeHandle, gamma);
  }

  @Override
  protected void requestImage(int width, int height, double minx, double miny, double maxx,
      double maxy) {

    Envelope extent = new Envelope(minx, miny, maxx, maxy);

    // The extent fields are updated before the new callback and task exist, so any older callback
    // still running sees a mismatch and drops its image.
    this.minX = minx;
    this.minY = miny;
    this.maxX = maxx;
    this.maxY = maxy;

    this.mImageCallback = new ImageCallback(this.minX, this.minY, this.maxX, this.maxY);

    getImageAsych(width, height, extent, this.mImageCallback);

  }

  /**
   * Regenerates the map image.
   */
  public void refresh() {
    // Does nothing while there is no native handle.
    if (nativeHandle != 0L)
      nativeRefresh(nativeHandle);
  }

  // Native methods.
  native long nativeCreateLayer();

  native boolean nativeInitialize(long handle, int wkid, String wkt, double xmin, double ymin,
      double xmax, double ymax);

  // Passing the image in raw byte array.
  native void nativeSetImage(long handle, double minX, double minY, double maxX, double maxY,
      byte[] raw, int len);

  native void nativeSetBrightness(long handle, float brightness);

  native float nativeGetBrightness(long handle);

  native void nativeSetContrast(long handle, float contrast);

  native float nativeGetContrast(long handle);

  native void nativeSetGamma(long handle, float gamma);

  native float nativeGetGamma(long handle);

  native void nativeRefresh(long handle);

}
