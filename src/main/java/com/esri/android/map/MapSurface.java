/*
 * Wraps a native map engine in an OpenGL surface view and forwards viewing, layer and rendering
 * calls to it through a single native handle, nativeMap. The constructor creates the native map.
 * createContext and destroyContext in the EGL context factory call resume and release, so the
 * native map's lifetime follows the GL context. Almost every public operation checks that
 * nativeMap is non-zero, and most also check isInitialized, before calling native code; otherwise
 * it does nothing or returns null, NaN or 0. Off-screen rendering works through the shared
 * renderRequest: renderToBitmap fills it in, and onDrawFrame on the rendering thread writes pixels
 * into its bitmap.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.esri.android.helpers.EsriUtils;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own GLSurfaceView.Renderer. Renders only when a frame is requested, and the
 * Java-side layers list mirrors the layer order held by the native map.
 */
class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
  final transient Handler handler;
  final List<Layer> layers = Collections.synchronizedList(new ArrayList<Layer>());
  
  /**
   * Set exactly once by release through compareAndSet, so a second release, including the one from
   * finalize, does nothing.
   */
  final AtomicBoolean released = new AtomicBoolean(false);
   
  /**
   * Holds 1 once the map's spatial reference is known; every other value, including the 0 written
   * by release, makes isInitialized false.
   */
  final AtomicInteger initState = new AtomicInteger(0); 
  /**
   * Replaced in the constructor by the geometric mean of the display's x and y densities and
   * passed to nativeMapCreate.
   */
  private float dpi = 120;
  SpatialReference spatialReference = null;
  /**
   * Shared between renderToBitmap on the caller's thread and onDrawFrame on the GL thread;
   * onDrawFrame locks on it while replacing its bitmap.
   */
  final RenderRequest renderRequest =  new RenderRequest();
  
  /**
   * Mode -1 is the initial state, 0 means a bitmap render is pending, and 1 means the pending
   * render has been handled. onDrawFrame renders to the screen in modes -1 and 1.
   */
  static final class RenderRequest {
    Bitmap bitmap;
    AtomicBoolean busy = new AtomicBoolean(false);
    short mode = -1;//normal
    float centerX = 0;
    float centerY = 0;
    int width = 0;
    int height = 0;
    private static final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Writes to the static options object, so every construction sets the same shared instance.
     */
    RenderRequest() {
      options.inPurgeable = true;
    }

    private boolean isDone() {
      if (mode == 1)
        return true;
      return false;
    }

    /**
     * Setting mode to 0 makes the next onDrawFrame render into the bitmap at this center and size
     * instead of to the surface.
     */
    final void configure(float centerX, float centerY, int width, int height) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.width = width;
      this.height = height;
      mode = 0;
    }

    /**
     * Can be null before the first bitmap render, and it is replaced whenever a request asks for a
     * different size.
     */
    public final Bitmap getBitmap() {
      return bitmap;
    }
  }
  
  /**
   * Pairs a layer with a position index.
   */
  static final class LayerSlot {
    Layer layer;
    int index;

    private LayerSlot(Layer layer, int index) {
      this.layer = layer;
      this.index = index;
    }
  }
  
  /**
   * Spreads a zoom by startScale over MapView.zoomDuration by applying a small relative zoom
   * around a fixed screen pivot on each animation step.
   */
  final class ZoomAnimation extends Animation {
    private float startScale;
    private float pivotX;
    private float pivotY;
    private float lastScale = Float.NaN;

    /**
     * Turning fill off means the transformation is not applied again before the start or after the
     * end, so each frame's zoom is applied only once.
     */
    public ZoomAnimation(float startScale, float pivotX, float pivotY,
        AnimationListener animationListener) {
      this.startScale = startScale;
      this.pivotX = pivotX;
      this.pivotY = pivotY;
      setDuration(MapView.zoomDuration);

      setFillEnabled(false);

      if (animationListener != null)
        setAnimationListener(animationListener);

    }

    /**
     * Because the zoom is applied through zoomAt on each frame rather than through the
     * Transformation, the view's own matrix is left untouched.
     */
    @Override
    protected final void applyTransformation(float interpolatedTime,
        Transformation t) {
      // Interpolates the absolute scale from 1 at the start to startScale at the end; for
      // startScale 2 and interpolatedTime 0.5 this gives 1.5.
      float scale = 1f + interpolatedTime * (startScale - 1);

      if (scale > 0) {
        // Applies only the change since the previous frame, so the factors multiply up to the
        // target. Continuing the example, a frame at 1.5 followed by a frame at 2 applies 1.5 and
        // then 2/1.5 ≈ 1.333, for a total of 2.
        zoomAt(Float.isNaN(lastScale) ? scale : scale / lastScale, pivotX,
            pivotY);
      }

      // Updated even when scale is not positive, so the next ratio is taken relative to the latest
      // interpolated value.
      lastScale = scale;
    }

  }

  /**
   * A value of 0 means no native map exists. It is volatile because the GL thread reads it while
   * release or resume on other threads write it.
   */
  volatile long nativeMap = 0;
  final String cacheDir;
  /**
   * Used as an attribute key in createContext's attribute list, paired with the value 2.
   */
  private static final int contextClientVersion = 0x3098;
  static {
    // The flag is shared with Layer, so the native libraries are loaded only by whichever of the
    // two classes initializes first.
    if (!Layer.staticInitStarted) {
      Layer.staticInitStarted = true;
      // A failure in any of these five libraries is swallowed and skips the remaining ones in the
      // block, but the load below is outside the try. A failure there propagates out of static
      // initialization.
      try {
        System.loadLibrary("Geometry");
        System.loadLibrary("SQLite");
        System.loadLibrary("Skia");
        System.loadLibrary("Tess");
        System.loadLibrary("Xml");        
      } catch (UnsatisfiedLinkError e) {
      }
      System.loadLibrary("GLMapCore");
    }
  }

  private native long nativeMapCreate(String cacheDir, int width, int height, float dpi, int api);

  private native void nativeMapRelease(long handle);

  private native void nativeMapSetup(long handle, int width, int height);

  private native void nativeMapRender(long handle);

  private native boolean nativeMapRenderToFile(long handle, float centerX, float centerY, Bitmap bitmap);

  private native void nativeMapPan(long handle, float dx, float dy);

  private native void nativeMapSetScale(long handle, double scale);

  private native double nativeMapGetScale(long handle);

  private native void nativeMapSetResolution(long handle, double resolution);
  private native void nativeMapSetResolutionAt(long handle, double resolution, float pivotX, float pivotY);

  private native void nativeMapZoom(long handle, double factor);

  private native void nativeMapZoomAt(long handle, double factor, float pivotX, float pivotY);

  private native double nativeMapGetResolution(long handle);

  private native void nativeMapPause(long handle, boolean pause);

  private native void nativeMapUnPause(long handle);

  native int nativeMapAddLayer(long handle, long layerHandle, int index);

  native void nativeMapRemoveLayerAtIndex(long handle, long layerHandle, int index);

  native double[] nativeMapGetMapAnchor(long handle);

  native void nativeMapSetMapAnchor(long handle, double x, double y);

  native float[] nativeMapToScreenPoint(long handle, double x, double y);

  native double[] nativeMapToMapPoint(long handle, float x, float y);

  native int nativeMapGetLayerCount(long handle);

  native void nativeMapSetOrientation(long handle, double rotation);
  native void nativeMapSetOrientationAt(long handle, double rotation, float pivotX, float pivotY);

  native double nativeMapGetOrientation(long handle);

  native String[] nativeMapGetSpatialReference(long handle);

  native double[] nativeMapGetMaxExtent(long handle);

  native boolean nativeMapSetMaxExtent(long handle, double minX, double minY, double maxX, double maxY);

  native void nativeMapSetExtent(long handle, double minX, double minY, double maxX, double maxY);

  native void nativeSetBackground(long handle, int[] startArgb, int[] endArgb, float centerX, float centerY);

  native boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double minX, double minY, double maxX,
      double maxY);

  native double nativeGetMinResolution(long handle);

  native double nativeGetMaxResolution(long handle);

  native void nativeSetMinResolution(long handle, double resolution);

  native void nativeSetMaxResolution(long handle, double resolution);

  native void nativeForceRedraw(long handle);

  native void nativeCreateGraphicImage(long handle, String jsonSymbol, int color, Bitmap bitmap, byte[] shape);

  native void nativeCreateGraphicImages(long handle, int count, String[] jsonSymbols, Object[] shapes, int width,
      int height, int color, Bitmap[] bitmaps);
  
  native double[] nativeQueryExtent(long handle);

  native long nativeGetGPSLayer(long handle);

  native long nativeLock(long handle);

  native long nativeUnlock(long handle);
  

  /**
   * Creates the native map at a placeholder size of 100 by 100. onSurfaceChanged later supplies
   * the real surface size through nativeMapSetup.
   */
  public MapSurface(Context context, Handler statusHandler) {
    super(context);
    handler = statusHandler;
    // In the layout editor no native map is created, so nativeMap stays 0 and all guarded methods
    // become no-ops.
    if (this.isInEditMode()) {
      cacheDir = null;
      return;
    }
    // cacheDir is null when no cache directory is available, and that null is passed to
    // nativeMapCreate as is.
    final File file = EsriUtils.getCacheDirectory(context);
    cacheDir = null == file ? null : file.getAbsolutePath();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
    // Geometric mean of the two densities: xdpi 160 and ydpi 250 give sqrt(40000) = 200.
    dpi = (float) Math.sqrt(mDisplayMetrics.xdpi * mDisplayMetrics.ydpi);
    // configure
    setEGLContextFactory(new ContextFactory());
    setEGLConfigChooser(new ConfigChooser());

    setRenderer(this);
    // With this mode, frames are drawn only when a redraw is requested rather than continuously.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    // create the native map
    nativeMap = nativeMapCreate(cacheDir, 100, 100, dpi, android.os.Build.VERSION.SDK_INT);
  }
  private void initialize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
    dpi = (float) Math.sqrt(mDisplayMetrics.xdpi * mDisplayMetrics.ydpi);
    // configure
    setEGLContextFactory(new ContextFactory());
    setEGLConfigChooser(new ConfigChooser());

    setRenderer(this);
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    // create the native map
    nativeMap = nativeMapCreate(cacheDir, 100, 100, dpi, android.os.Build.VERSION.SDK_INT);
  }
  
  /**
   * Frees the native map if the object is collected without an explicit release; the released flag
   * makes this a no-op after an earlier call.
   */
  protected void finalize() {
    release();
  }

  WeakReference<MapView.WebMapLoader> taskRef ;
  final AtomicInteger pauseState = new AtomicInteger(0); // 0: paused; 1: running; -1: released
  
  /**
   * Teardown order matters: the handle is taken and nativeMap zeroed first, so concurrent guarded
   * calls stop reaching the engine. Loading and executors are stopped next, the map is paused and
   * its layers recycled, and the native map is freed last with the saved handle.
   */
  public final void release() {
    initState.set(0);
    // Only the first caller gets past this check. initState is reset above for every caller, so
    // the map reports not initialized even on repeated calls.
    if (released.compareAndSet(false, true)) {
      final long h = nativeMap;
      nativeMap = 0;
      // cancel the loading
      if (taskRef != null) {
        try {
          // The loader is held weakly, so it can already have been collected; in that case there
          // is nothing to cancel.
          MapView.WebMapLoader task = taskRef.get();
          if (task != null) {
            task.cancel(true);
          }
          taskRef = null;
        } catch (NullPointerException npe) {

        }
      }
      // remove all the service executors
      ThreadPoolManager.resetExecutors();
      try {
        // Passing true moves pauseState to -1 before the native map is freed.
        setPaused(true, h);
      } catch (Exception ioe) {
        Log.w("ArcGIS", "Can not release the context.", ioe);
      }
      try {
        // A layer whose recycle throws stops the loop for the rest, but the finally block still
        // empties the list.
        for (Layer layer : layers) {
          layer.recycle();
        }
      } catch (Exception ioe) {
        Log.w("ArcGIS", "Can not release layers.", ioe);
      } finally {
        layers.clear();
      }
      // The handle is 0 when the view was built in edit mode or nativeMapCreate returned 0, so
      // there is nothing to free.
      if (h != 0) {
        nativeMapRelease(h);
      }
    }
  }

  /**
   * getAndSet makes INITIALIZED go out only on the first transition to 1. The following
   * getSpatialReference now passes the isInitialized check, so it fills the cached spatial
   * reference.
   */
  private void spatialReferenceInitialized() {
    if (initState.getAndSet(1) != 1)
      sendStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    // force get the spatial reference.
    getSpatialReference();
  }


  /**
   * compareAndSet(1, 1) never changes the value; it only reports whether initState is currently 1.
   */
  final boolean isInitialized() {
    return initState.compareAndSet(1, 1);
  }
  
  final void pan(float dx, float dy) {
    if (nativeMap != 0 && isInitialized())
      nativeMapPan(nativeMap, dx, dy);
  }

  final void setScale(double scale) {
    if (nativeMap != 0 && isInitialized())
      nativeMapSetScale(nativeMap, scale);
  }

  final double getScale() {
    if (nativeMap != 0 && isInitialized())
      return nativeMapGetScale(nativeMap);
    return Double.NaN;
  }


  /**
   * Clamps the pivot before animating so that the zoom centers on a point inside the maximum
   * extent's screen rectangle.
   */
  final void animateScale(double scale, float x, float y, Animation.AnimationListener listener) {
    if (nativeMap != 0 && isInitialized()) {
      final Envelope maxExtent = getMaxExtent();
      // Without a usable maximum extent the pivot is used unclamped.
      if (null != maxExtent && !maxExtent.isEmpty()) {
        final Point upperLeft = maxExtent.getLowerLeft();
        final Point lowerRight = maxExtent.getUpperRight();
        final Point upperLeftScreen = toScreenPoint(upperLeft);
        final Point lowerRightScreen = toScreenPoint(lowerRight);
        if (null != upperLeftScreen && null != lowerRightScreen && !upperLeftScreen.isEmpty()
            && !lowerRightScreen.isEmpty()) {
          // Keeps x between the screen x of the extent's lower-left and upper-right corners. With
          // those at 10 and 300, x = 400 becomes 300.
          x = Math.min(Math.max(x, (float) upperLeftScreen.getX()), (float) lowerRightScreen.getX());
          // Clamps y the other way round: with the lower-left corner at screen y 500 and the
          // upper-right at 20, y = 600 becomes 500 and y = 0 becomes 20.
          y = Math.max(Math.min(y, (float) upperLeftScreen.getY()), (float) lowerRightScreen.getY());
        }
      }
      // scale is narrowed to float and used as the animation's end scale; each animation frame
      // calls zoomAt.
      this.startAnimation(new ZoomAnimation((float) scale, x, y, listener));
    }
  }
  
  private void zoom(double factor) {
    if (nativeMap != 0 && isInitialized())
      nativeMapZoom(nativeMap, factor);
  }

  /**
   * Unlike pan and zoom, this is public, because ZoomAnimation calls it on every frame.
   */
  public final void zoomAt(double factor, float pivotX, float pivotY) {
    if (nativeMap != 0 && isInitialized())
      nativeMapZoomAt(nativeMap, factor, pivotX, pivotY);
  }
  
  /**
   * Goes through setPaused with pause false, which moves pauseState from 1 to 0 and acts only if
   * the map was running.
   */
  public final void pause() {
    setPaused(false, nativeMap);
  }

  /**
   * Synchronized with resume so that pauseState transitions and the native pause calls stay
   * paired. A handle of 0 is ignored, which lets release pass the saved handle after nativeMap has
   * been cleared.
   */
  private synchronized void setPaused(boolean pause, final long handle) {
    if(handle != 0) {
      if(pause) {
        // getAndSet makes the native call happen only on the first move to -1, so repeated
        // releases do not call it again.
        if(pauseState.getAndSet(-1) != -1) {
          nativeMapPause(handle, false);
        }
      } else {
        // Acts only on a 1 to 0 transition, so pausing an already paused map makes no native call.
        if(pauseState.compareAndSet(1, 0)) {
          nativeMapPause(handle, false);
        }
      }      
    }
  }

  /**
   * Called from createContext on the GL thread. It recreates the native map at the current view
   * size if there is none, then unpauses only on a 0 to 1 transition of pauseState.
   */
  public final synchronized void resume() {
    // A recreated map goes through nativeMapCreate with the current width and height rather than
    // the 100 by 100 placeholder.
    if (nativeMap == 0) { 
      nativeMap = nativeMapCreate(cacheDir, this.getWidth(), this.getHeight(), dpi, android.os.Build.VERSION.SDK_INT);
    }
    // If pauseState is already 1 or -1, nothing is unpaused.
    if (nativeMap != 0 && pauseState.compareAndSet(0, 1))
      nativeMapUnPause(nativeMap); 
  }
  
  /**
   * Ties the native map's lifetime to the EGL context: creating a context resumes the map, and
   * destroying one releases it.
   */
  final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      logEglErrors("Before eglCreateContext", egl);
      // The attribute list must end with EGL_NONE; the first pair sets the client version
      // attribute to 2.
      int[] attrib_list = { contextClientVersion, 0x2, EGL10.EGL_NONE };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
      logEglErrors("After eglCreateContext", egl);

      // Runs after the context exists, so a recreated native map is created with a GL context
      // available.
      resume();
      return context;
    }

    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      // The map is released before eglDestroyContext, while the context it used still exists.
      release();
      egl.eglDestroyContext(display, context);
    }
  }

  /**
   * EGL can queue several errors, so eglGetError is called repeatedly and each code is logged
   * until it returns EGL_SUCCESS.
   */
  static void logEglErrors(String tag, EGL10 egl) {
    int e = egl.eglGetError();
    while (e != EGL10.EGL_SUCCESS) {
      Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", tag, e));
      e = egl.eglGetError();
    }
  }
  
  /**
   * Picks an EGL configuration with exactly 5 red, 6 green and 5 blue bits and no alpha among
   * those meeting the minimum spec.
   */
  private static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    int redSize = 5;
    int greenSize = 6;
    int blueSize = 5;
    int alphaSize = 0;
    int depthSize = 0;
    int stencilSize = 0;
    private int[] tmpValue = new int[1];

    public ConfigChooser() {
    }

    private static int rendererTypeBit = 0x0004;
    /**
     * Minimum request passed to eglChooseConfig: at least 4 bits per color channel plus the
     * renderable-type bit; it is terminated by EGL_NONE.
     */
    private static int[] configSpec =
    { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE,
        rendererTypeBit, EGL10.EGL_NONE };

    /**
     * Uses the two-call pattern: the first call with a null array returns only the count, and the
     * second fills an array of exactly that size.
     */
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      // Get the number of minimally matching EGL configurations
      int[] num_config = new int[1];
      egl.eglChooseConfig(display, configSpec, null, 0, num_config);
      int numConfigs = num_config[0];
      // Throws when nothing matches, so GLSurfaceView never receives an empty set of choices.
      if (numConfigs <= 0) {
        throw new IllegalArgumentException("No configs match configSpec");
      }

      // Allocate then read the array of minimally matching EGL configs
      EGLConfig[] configs = new EGLConfig[numConfigs];
      egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
      // Select an EGL configuration that matches the native window
      EGLConfig config = selectConfig(egl, display, configs);

      return config;
    }

    /**
     * Returns the first matching configuration in EGL's order, or null when none has exactly the
     * 5/6/5/0 layout.
     */
    private EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
      for (EGLConfig config : configs) {
        int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
        int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
        // getConfigAttrib returns 0 on a failed query, and 0 passes this test.
        if (d >= 0 && s >= 0) {
          int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
          int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
          int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
          int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
          // Colors must match exactly, not as a minimum, so a configuration with 8-bit channels is
          // skipped.
          if (r == redSize && g == greenSize && b == blueSize && a == 0) {
            return config;
          }
        }
      }
      return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
      if (egl.eglGetConfigAttrib(display, config, attribute, tmpValue)) {
        return tmpValue[0];
      }
      // A failed query is reported as 0 rather than as an error.
      return 0;
    }
  }
  
  public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
  }

  /**
   * Runs on the GL thread whenever the surface size changes; this is where the native map gets its
   * real size.
   */
  public void onSurfaceChanged(GL10 gl10, int width, int height) {
    if (nativeMap != 0)
      nativeMapSetup(nativeMap, width, height);
  }

  /**
   * Runs on the GL thread. It renders to the screen or, when a request is pending, into the
   * request's bitmap, and then marks the request as handled.
   */
  public void onDrawFrame(GL10 gl10) {
    if (nativeMap != 0) {
      switch (renderRequest.mode) {
      // Mode -1 (no request yet) and mode 1 (request already served) both draw to the surface. The
      // native lock is held for the whole render and released in finally even if rendering throws.
      case -1: // render to the surface
      case 1: {
        long h = lockNative();
        try {
          nativeMapRender(h);
        } finally {
          unlockNative(h);
        }
      }
        break;
      // Locking renderRequest keeps its bitmap from being swapped while another thread reads it
      // through the same lock.
      case 0: { // render into the requested bitmap
        if (renderRequest.width > 0 && renderRequest.height > 0) {
          synchronized (renderRequest) {
            long h = lockNative();
            try {
              // A bitmap with the requested size is reused and overwritten in place, which avoids
              // a new allocation for repeated same-size requests.
              if (renderRequest.bitmap != null && renderRequest.width == renderRequest.bitmap.getWidth()
                  && renderRequest.height == renderRequest.bitmap.getHeight()) {
                nativeMapRenderToFile(nativeMap, renderRequest.centerX, renderRequest.centerY, renderRequest.bitmap);
              } else {
                // For a new size, a fresh ARGB_8888 bitmap is rendered first. Only then is the old
                // one recycled and replaced, so the field always points at a complete image.
                final Bitmap bitmap = Bitmap.createBitmap(renderRequest.width, renderRequest.height, Bitmap.Config.ARGB_8888);
                nativeMapRenderToFile(nativeMap, renderRequest.centerX, renderRequest.centerY, bitmap);
                try {
                  // Recycle errors are ignored; the finally block clears the field either way
                  // before the new bitmap is stored.
                  if (renderRequest.bitmap != null && !renderRequest.bitmap.isRecycled() ) {
                  renderRequest.bitmap.recycle();
                  }
                } catch(Exception ex) {
                } finally {
                  renderRequest.bitmap = null;
                }
                renderRequest.bitmap  = bitmap;
              }
            } finally {
              unlockNative(h);
            }
          }
        }
      }
        // Reached even when width or height is not positive, so an invalid request is dropped and
        // the next frame draws to the screen.
        renderRequest.mode = 1;
        break;
      default:
      }
    }
  }
  
  /**
   * Sends the status to the handler passed to the constructor as an int under the key "status".
   */
  private void sendStatus(OnStatusChangedListener.STATUS s) {
    Message message = handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", s.getValue());
    message.setData(bundle);
    handler.sendMessage(message);
  }
  
  /**
   * Only the native result decides success: a negative index throws. Otherwise the layer gets this
   * surface's handler and a back reference, and is appended for a negative atIndex or inserted at
   * atIndex, so the list keeps the native order.
   */
  final void addLayer(Layer layer, int atIndex) {
    if (nativeMap == 0 || layer.nativeHandle == 0) {
      Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
      return;
    }
    // Unlike most operations, this does not require isInitialized, so layers can be added before
    // the spatial reference is known.
    int index = nativeMapAddLayer(nativeMap, layer.nativeHandle, atIndex);
    if (index >= 0) {
      layer.statusHandler = handler;
      layer.mapSurface = this;
      if (atIndex < 0)
        layers.add(layer);
      else
        layers.add(atIndex, layer);
    } else {
      throw new RuntimeException("Failed to add the layer: " + layer);
    }

  }
  
  /**
   * The same index addresses both the Java list and the native map, which works because addLayer
   * keeps their order in step. An index out of range makes layers.get throw.
   */
  public final void removeLayer(int index) {
    if (nativeMap != 0 && isInitialized()) {
      // The null check covers null entries in the list; removal of the back references happens
      // only for a non-null layer.
      Layer layer = layers.get(index);
      if (layer != null) {
        nativeMapRemoveLayerAtIndex(nativeMap, layer.nativeHandle, index);
        layer.statusHandler = null;
        layer.mapSurface = null;
        layers.remove(index);
      }
    }
  }

  /**
   * NaN means there is no map or it is not initialized yet; zoomToGeometry relies on this to stop
   * early.
   */
  public final double getResolution() {
    if (nativeMap != 0 && isInitialized()) {
      return nativeMapGetResolution(nativeMap);
    }
    return Double.NaN;
  }

  /**
   * Returns null unless the native call yields exactly two coordinates.
   */
  final Point getMapAnchor() {
    if (nativeMap != 0 && isInitialized()) {
      final double[] factors = nativeMapGetMapAnchor(nativeMap);
      if (factors != null && factors.length == 2) {
        return new Point(factors[0], factors[1]);
      }
    }
    return null;
  }
  /**
   * Does not require initialization, unlike setViewpoint, so an anchor can be set before the
   * spatial reference is known.
   */
  final void setMapAnchor(Point pt) {
    if(nativeMap != 0 && pt != null && !pt.isEmpty()) {
      nativeMapSetMapAnchor(nativeMap, pt.getX(), pt.getY());
    }
  }

  /**
   * The four values go straight into the Envelope constructor in the order the native side returns
   * them; any other array length gives null.
   */
  final Envelope getMaxExtent() {
    if (nativeMap != 0) {
      final double[] env = nativeMapGetMaxExtent(nativeMap);
      if (env != null && env.length == 4) {
        return new Envelope(env[0], env[1], env[2], env[3]);
      }
    }
    return null;
  }

  /**
   * Each color is split into a red, green, blue, alpha array for both ends of the background, and
   * the two ends are passed with the center point x, y.
   */
  final void setBackground(int colorStart, int colorEnd, float x, float y) {
    if (nativeMap != 0) {
      int[] start = new int[] { Color.red(colorStart), Color.green(colorStart), Color.blue(colorStart),
          Color.alpha(colorStart) };
      int[] end = new int[] { Color.red(colorEnd), Color.green(colorEnd), Color.blue(colorEnd), Color.alpha(colorEnd) };
      nativeSetBackground(nativeMap, start, end, x, y);
    }
  }

  /**
   * Both arguments are dereferenced without checks, so neither may be null while a native map
   * exists.
   */
  final boolean setSpatialReference(SpatialReference spatialReference, Envelope maxExtent) {
    if (nativeMap != 0)
      return nativeSetSpatialReference(nativeMap, spatialReference.getID(), spatialReference.getText(),
          maxExtent.getXMin(), maxExtent.getYMin(), maxExtent.getXMax(), maxExtent.getYMax());
    return false;
  }

  /**
   * The anchor is set before the resolution.
   */
  final void setViewpoint(Point pt, double resolution) {
    if (nativeMap != 0 && isInitialized()) {
      nativeMapSetMapAnchor(nativeMap, pt.getX(), pt.getY());
      nativeMapSetResolution(nativeMap, resolution);
    }
  }

  /**
   * Unlike setViewpoint, this needs only a native map, not initialization.
   */
  final void setResolution(double resolution) {
    if (nativeMap != 0)
      nativeMapSetResolution(nativeMap, resolution);
  }


  /**
   * Before initialization it falls back to setting the native extent from the geometry's envelope.
   * After that it projects the geometry's points to the screen, takes their bounding box and
   * centers on its midpoint. The new resolution fits the box into the view less the padding.
   */
  public final void zoomToGeometry(Geometry geometry, int padding) {
    if (geometry == null || geometry.isEmpty())
      return;
    if (nativeMap != 0) {
      // The fallback needs an envelope with positive width and height, so a single point or a
      // purely horizontal or vertical line does nothing before initialization.
      if (!isInitialized()) { 
        Envelope e = new Envelope();
        geometry.queryEnvelope(e);
        if (!e.isEmpty() && e.getWidth() > 0 && e.getHeight() > 0)
          nativeMapSetExtent(nativeMap, e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax());
        return;
      }
      // Collect the geometry's points so that their screen bounds can be used
      // to set the extent.
      Point min = null;
      Point max;

      Point mapPixels[] = null;
      // Only envelopes, multipaths and multipoints yield point lists; an envelope contributes its
      // four corners.
      if (geometry instanceof Envelope) {
        Envelope env = (Envelope) geometry;
        mapPixels = new Point[4];
        mapPixels[0] = env.getUpperLeft();
        mapPixels[1] = env.getUpperRight();
        mapPixels[2] = env.getLowerLeft();
        mapPixels[3] = env.getLowerRight();
      } else if (geometry instanceof MultiPath) {
        MultiPath gc = (MultiPath) geometry;
        mapPixels = new Point[gc.getPointCount()];
        for (int i = 0; i < mapPixels.length; i++) {
          mapPixels[i] = gc.getPoint(i);
        }
      } else if (geometry instanceof MultiPoint) {
        MultiPoint gc = (MultiPoint) geometry;
        mapPixels = new Point[gc.getPointCount()];
        for (int i = 0; i < mapPixels.length; i++) {
          mapPixels[i] = gc.getPoint(i);
        }
      }
      // A Point only moves the anchor, and any other geometry type is ignored.
      if (mapPixels == null) {
        if(geometry instanceof Point) {
          setMapAnchor((Point) geometry);
        }
        return;
      }
      // A one-point multipath or multipoint has no extent to fit, so nothing happens for it.
      if (mapPixels.length > 1) {
        // we'll try to compute some good initial extent.
        // Convert the first point to screen pixel coordinates
        double res = getResolution();
        // The current resolution scales the screen-space ratio below, so there is nothing to
        // compute without a positive one.
        if (Double.isNaN(res) || res <= 0) {
          return;
        }
        // Seeds both bounds with the first point's screen position; the loop revisits it, which
        // changes nothing. Any point that fails to project aborts the whole zoom.
        min = toScreenPoint(mapPixels[0].copy());
        if (min == null || min.isEmpty()) {
          return;
        }
        max = min.copy();

        for (int i = 0; i < mapPixels.length; i++) {
          Point mapPixelPoint = mapPixels[i];
          Point screenPixelPoint = toScreenPoint(mapPixelPoint);
          if (screenPixelPoint == null || screenPixelPoint.isEmpty()) {
            return;
          }
          // Compute min and max x and y
          if (screenPixelPoint.getX() < min.getX()) {
            // The else branches are safe because min never exceeds max, so a point cannot lower
            // min and raise max on the same axis.
            min.setX(screenPixelPoint.getX());
          } else if (screenPixelPoint.getX() > max.getX()) {
            max.setX(screenPixelPoint.getX());
          }

          if (screenPixelPoint.getY() < min.getY()) {
            min.setY(screenPixelPoint.getY());
          } else if (screenPixelPoint.getY() > max.getY()) {
            max.setY(screenPixelPoint.getY());
          }
        }

        // Compute desired mapCenter, which is the center of the screen bounds
        // transformed into map coordinates
        double centerX = (max.getX() - min.getX()) / 2 + min.getX();
        // Midpoint of the screen bounding box: a box from (100, 50) to (300, 250) gives (200,
        // 150), which is then converted back to map coordinates.
        double centerY = (max.getY() - min.getY()) / 2 + min.getY();
        Point mapCenter = screenToMap(new Point(centerX, centerY));
        if (mapCenter == null || mapCenter.isEmpty())
          return;
        // Compute desired map resolution, note we use max(dx,dy) as opposed to
        // min(dx, dy). If we use min, then the other dimension, the
        // features will be clipped since dx or dy is > view width or
        // height. This way, we are guaranteed to fit all features in
        // view window.
        int w = getWidth();
        int h = getHeight();
        int newW = w;
        int newH = h;
        // Padding is subtracted once from both width and height, and only when at least one of
        // them exceeds it.
        if (padding > 0) {
          if (w > padding || h > padding) {
            // compute resolution with padding. 
            newW -= padding;
            newH -= padding;
          }
        }
        double resolution;
        // Pixels of box per pixel of view on each axis. A 200 by 100 box in a 400 by 400 view
        // gives resX 0.5 and resY 0.25.
        double resX = (max.getX() - min.getX()) / newW;
        double resY = (max.getY() - min.getY()) / newH;
        // The larger ratio is taken so both axes fit. In the example, 0.5 multiplied by a current
        // resolution of 10 gives a new resolution of 5.
        if (resX > resY) {
          resolution = resX;
        } else {
          resolution = resY;
        }
        // Set the mapCenter and resolution.
        setViewpoint(mapCenter, resolution * res);
      }
    }
  }
  
  /**
   * Builds a closed four-corner ring from the native extent array, using elements 0 and 2 as x and
   * elements 1 and 3 as y; the result is null unless exactly four values come back.
   */
  public final Polygon getExtentPolygon() {
    if (nativeMap != 0) {
      final double[] extent = nativeQueryExtent(nativeMap);
      if (extent != null && extent.length == 4) {
        Polygon p = new Polygon();
        p.startPath(new Point(extent[0], extent[1]));
        p.lineTo(new Point(extent[2], extent[1]));
        p.lineTo(new Point(extent[2], extent[3]));
        p.lineTo(new Point(extent[0], extent[3]));
        p.closeAllPaths();
        return p;
      }
    }
    return null;
  }

  /**
   * Returns null when the map is missing or not initialized, the point is null, or the native side
   * does not return exactly two values; callers such as animateScale and zoomToGeometry check for
   * this.
   */
  final Point toScreenPoint(Point pt) {
    if (nativeMap != 0 && isInitialized() && pt != null) {
      final float[] factors = nativeMapToScreenPoint(nativeMap, pt.getX(), pt.getY());
      if (factors != null && factors.length == 2) {
        return new Point(factors[0], factors[1]);
      }
    }
    return null;
  }

  /**
   * Coordinates are narrowed to float before the native call.
   */
  final Point screenToMap(Point pt) {
    if (nativeMap != 0 && isInitialized() && pt != null) {
      final double[] factors = nativeMapToMapPoint(nativeMap, (float) pt.getX(), (float) pt.getY());
      if (factors != null && factors.length == 2) {
        return new Point(factors[0], factors[1]);
      }
    }
    return null;
  }

  final Point screenToMap(float x, float y) {
    if (nativeMap != 0 && isInitialized()) {
      final double[] factors = nativeMapToMapPoint(nativeMap, x, y);
      if (factors != null && factors.length == 2) {
        return new Point(factors[0], factors[1]);
      }
    }
    return null;
  }

  /**
   * Caches the result after the first successful lookup, so later calls skip native code even if
   * the native spatial reference changes.
   */
  public final SpatialReference getSpatialReference() {
    if (spatialReference == null && nativeMap != 0 && isInitialized()) {
      String[] s = nativeMapGetSpatialReference(nativeMap);
      if (s != null && s.length == 2) {
        if (s[0] != null) {
          try {
            // A positive numeric first entry wins. A non-numeric or non-positive value falls
            // through to creating the reference from the text in the second entry.
            int wkid = Integer.parseInt(s[0]);
            if (wkid > 0) {
              spatialReference = SpatialReference.create(wkid);
              return spatialReference;
            }
          } catch (NumberFormatException nfe) {
          }              
        }
        // When both entries are unusable, the cache stays null and the next call tries again.
        if(s[1] != null && s[1].length()> 0 ) {
          spatialReference = SpatialReference.create(s[1]);
        }       
      }
    }
    return spatialReference;
  }

  /**
   * Removes layers from the end so the native index of each remaining layer stays valid while
   * earlier ones are still in place. Layers with a zero handle are skipped natively but still
   * cleared from the list.
   */
  final void removeAllLayers() {
    if (nativeMap != 0 && isInitialized()) {
      int size = layers.size();
      // Iterating from the end matters because removing at i shifts every later native index down
      // by one.
      for (int i = size - 1; i >= 0; i--) {
        Layer layer = layers.get(i);
        if (layer.nativeHandle != 0)
          nativeMapRemoveLayerAtIndex(nativeMap, layer.nativeHandle, i);
      }
      layers.clear();
    }
  }

  /**
   * Returns a snapshot array, so later changes to the layers list do not affect it.
   */
  final Layer[] getLayers() {
    return layers.toArray(new Layer[0]);
  }

  final void setOrientationAt(double orientation, float pivotX, float pivotY) {
    if (nativeMap != 0 && isInitialized())
      nativeMapSetOrientationAt(nativeMap, orientation, pivotX, pivotY);
  }
  final void setOrientation(double orientation) {
    if (nativeMap != 0 && isInitialized())
      nativeMapSetOrientation(nativeMap, orientation);
  }

  /**
   * Returns 0 rather than NaN when the map is unavailable.
   */
  final double getOrientation() {
    if (nativeMap != 0 && isInitialized())
      return nativeMapGetOrientation(nativeMap);
    return 0;
  }

  final double getMinResolution() {
    if (nativeMap != 0)
      return nativeGetMinResolution(nativeMap);
    return Double.NaN;
  }

  final void setMinResolution(double minRes) {
    if (nativeMap != 0)
      nativeSetMinResolution(nativeMap, minRes);
  }

  final double getMaxResolution() {
    if (nativeMap != 0)
      return nativeGetMaxResolution(nativeMap);
    return Double.NaN;
  }

  final void setMaxResolution(double maxRes) {
    if (nativeMap != 0)
      nativeSetMaxResolution(nativeMap, maxRes);
  }

  final float getDpi() {
    return dpi;
  }

  /**
   * Clears the busy flag right after the native redraw request, so the next renderToBitmap call
   * can trigger another redraw.
   */
  private void forceRedraw() {
    nativeForceRedraw(nativeMap);
    renderRequest.busy.set(false);
  }
  /**
   * Arms renderRequest and requests a redraw, then returns whatever bitmap the request holds at
   * that moment. This method does not wait for onDrawFrame to fill it, so it can be null on first
   * use or show an earlier request.
   */
  final Bitmap renderToBitmap(final float centerX, final float centerY, int width, int height) {
    if (nativeMap != 0) {
      Bitmap bitmap = null;
      renderRequest.configure(centerX, centerY, width, height);
      // The busy flag lets only one caller at a time issue the redraw; a concurrent caller just
      // updates the request and reads the bitmap.
      if (renderRequest.busy.compareAndSet(false, true)) {
        forceRedraw();
      }
      bitmap = renderRequest.getBitmap();
      return bitmap;
    }
    return null;
  }
  /**
   * The color's red and blue channels are swapped before the native call: 0xFF112233 is passed as
   * 0xFF332211. Any failure is logged and rethrown as IllegalArgumentException, and the bitmap is
   * created at the requested width and height.
   */
  final Bitmap createSymbolSwatch(Symbol symbol, Geometry geometry, int width, int height, int color) {
    if (this.nativeMap != 0 && symbol != null && geometry != null) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      try {
        nativeCreateGraphicImage(this.nativeMap, symbol.toJson(),
            Color.argb(Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color)), bitmap,
            GeometryEngine.geometryToEsriShape(geometry));
      } catch (Exception ex) {
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", ex);
        throw new IllegalArgumentException(ex);
      }
      return bitmap;
    }
    return null;

  }
  /**
   * Returns an empty array rather than null when the map is missing, either input is null, or the
   * two arrays differ in length.
   */
  final Bitmap[] createSymbolSwatches(Symbol[] symbols, Geometry[] geometries, int width, int height, int color) {
    Bitmap[] bitmaps = new Bitmap[0];
    if (this.nativeMap != 0 && symbols != null && geometries != null && symbols.length == geometries.length) {
      bitmaps = new Bitmap[symbols.length];
      String[] jsonSymbols = new String[symbols.length];
      Object[] geoms = new Object[symbols.length];
      try {
        // Null elements in either array throw inside this loop, and the catch turns that into
        // IllegalArgumentException.
        for (int i = 0; i < symbols.length; i++) {
          jsonSymbols[i] = symbols[i].toJson();
          // store the geometry as shape bytes
          geoms[i] = GeometryEngine.geometryToEsriShape(geometries[i]);
          // prepare the bitmap
          bitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Renders every swatch in one native call, with the same red and blue swap as
        // createSymbolSwatch.
        nativeCreateGraphicImages(this.nativeMap, jsonSymbols.length, jsonSymbols, geoms, width, height,
            Color.argb(Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color)), bitmaps);

      } catch (Exception ex) {
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", ex);
        throw new IllegalArgumentException(ex);
      }
    }
    return bitmaps;
  }

  /**
   * 0 signals that there is no map; otherwise the native value is returned as is.
   */
  final long getGpsLayerHandle() {
    if (nativeMap != 0)
      return nativeGetGPSLayer(nativeMap);
    return 0L;
  }
  
  /**
   * Synchronized so that reading nativeMap and taking the lock happen together. It returns 0 when
   * there is no map, and unlockNative treats 0 as nothing to release.
   */
  private synchronized long lockNative() {
    if (nativeMap != 0)
      return nativeLock(nativeMap);
    return 0;
  }

  /**
   * Takes the value returned by lockNative and skips the native call for 0.
   */
  private void unlockNative(long lockedHandle) {
    if (lockedHandle != 0) {
      nativeUnlock(lockedHandle);
    }
  }

}
