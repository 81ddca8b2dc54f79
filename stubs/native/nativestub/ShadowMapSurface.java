/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.MapSurface, run by Robolectric in place of the library.
 */
package nativestub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** The map: state per handle, transforms, layer order, start-up and plain drawing. */
@Implements(className = "com.esri.android.map.MapSurface", isInAndroidSdk = false)
public class ShadowMapSurface extends ShadowGLSurfaceView {
  @RealObject
  View surface;

  private boolean listening;

  @Implementation
  protected long nativeMapCreate(String cacheDir, int width, int height, float dpi, int api) {
    MapState m = new MapState(Natives.newHandle(), surface, width, height, dpi);
    Natives.maps.put(m.handle, m);
    if (!listening) {
      // No GL thread runs under Robolectric: the view's layout stands for the surface change.
      listening = true;
      surface.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
        if (r - l > 0 && b - t > 0 && (r - l != or - ol || b - t != ob - ot)) {
          Natives.call(v, "onSurfaceChanged",
              new Class<?>[] {javax.microedition.khronos.opengles.GL10.class, int.class, int.class}, null, r - l,
              b - t);
        }
      });
    }
    return m.handle;
  }

  @Implementation
  protected void nativeMapRelease(long handle) {
    MapState m = Natives.maps.remove(handle);
    if (m != null) {
      for (long l : m.layers) {
        Natives.LayerState s = Natives.layer(l);
        if (s != null && s.map == handle) {
          s.map = 0;
        }
      }
      Natives.layers.remove(m.gpsLayer);
    }
  }

  @Implementation
  protected void nativeMapSetup(long handle, int width, int height) {
    MapState m = Natives.map(handle);
    if (m != null && width > 0 && height > 0) {
      m.width = width;
      m.height = height;
      m.setUp = true;
      m.tryInitialize();
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapRender(long handle) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.requestData(false);
    }
  }

  @Implementation
  protected boolean nativeMapRenderToFile(long handle, float left, float top, Bitmap bitmap) {
    MapState m = Natives.map(handle);
    if (m == null || bitmap == null) {
      return false;
    }
    m.requestData(false);
    // a render to a bitmap shows the view complete, so it waits for what is still on its way
    m.awaitData(5000);
    Canvas c = new Canvas(bitmap);
    c.translate(-left, -top);
    Draw.map(m, c);
    return true;
  }

  @Implementation
  protected void nativeMapPan(long handle, float dx, float dy) {
    MapState m = Natives.map(handle);
    if (m != null && m.initialized) {
      double[] c = m.toMap(m.w() / 2.0 - dx, m.h() / 2.0 - dy);
      m.cx = c[0];
      m.cy = c[1];
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapSetScale(long handle, double scale) {
    MapState m = Natives.map(handle);
    if (m != null && scale > 0) {
      m.res = m.clamp(scale / m.toScaleFactor());
      m.changed();
    }
  }

  @Implementation
  protected double nativeMapGetScale(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? Double.NaN : m.res * m.toScaleFactor();
  }

  @Implementation
  protected void nativeMapSetResolution(long handle, double resolution) {
    MapState m = Natives.map(handle);
    if (m != null && resolution > 0 && !m.initialized) {
      m.pendingRes = resolution;
    } else if (m != null && resolution > 0) {
      m.res = m.clamp(resolution);
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapSetResolutionAt(long handle, double resolution, float px, float py) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.resolutionAt(resolution, px, py);
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapZoom(long handle, double factor) {
    MapState m = Natives.map(handle);
    if (m != null && factor > 0) {
      m.res = m.clamp(m.res / factor);
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapZoomAt(long handle, double factor, float px, float py) {
    MapState m = Natives.map(handle);
    if (m != null && factor > 0) {
      m.resolutionAt(m.res / factor, px, py);
      m.changed();
    }
  }

  @Implementation
  protected double nativeMapGetResolution(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? Double.NaN : m.res;
  }

  /**
   * The pause flag is ignored and nothing stops in this stub, unlike the native library, which
   * pauses its rendering.
   */
  @Implementation
  protected void nativeMapPause(long handle, boolean pause) {
  }

  @Implementation
  protected void nativeMapUnPause(long handle) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.changed();
    }
  }

  @Implementation
  protected int nativeMapAddLayer(long handle, long layerHandle, int index) {
    MapState m = Natives.map(handle);
    Natives.LayerState s = Natives.layer(layerHandle);
    if (m == null || s == null) {
      return -1;
    }
    m.layers.remove(layerHandle);
    int i = index < 0 || index > m.layers.size() ? m.layers.size() : index;
    m.layers.add(i, layerHandle);
    s.map = handle;
    s.statusSent = false;
    if (s.kind == Natives.GRAPHICS && s.wkid <= 0 && s.wkt == null && m.initialized) {
      s.wkid = m.wkid;
      s.wkt = m.wkt;
    }
    m.tryInitialize();
    m.changed();
    return i;
  }

  @Implementation
  protected void nativeMapRemoveLayerAtIndex(long handle, long layerHandle, int index) {
    MapState m = Natives.map(handle);
    if (m != null && m.layers.remove(layerHandle)) {
      Natives.LayerState s = Natives.layer(layerHandle);
      if (s != null) {
        s.map = 0;
        s.requested.clear();
      }
      m.changed();
    }
  }

  @Implementation
  protected double[] nativeMapGetMapAnchor(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? null : new double[] {m.cx, m.cy};
  }

  @Implementation
  protected void nativeMapSetMapAnchor(long handle, double x, double y) {
    MapState m = Natives.map(handle);
    if (m != null && !m.initialized) {
      m.pendingCenter = new double[] {x, y};
    } else if (m != null) {
      m.cx = x;
      m.cy = y;
      m.changed();
    }
  }

  @Implementation
  protected float[] nativeMapToScreenPoint(long handle, double x, double y) {
    MapState m = Natives.map(handle);
    return m == null || !(m.res > 0) ? null : m.toScreen(x, y);
  }

  @Implementation
  protected double[] nativeMapToMapPoint(long handle, float x, float y) {
    MapState m = Natives.map(handle);
    return m == null || !(m.res > 0) ? null : m.toMap(x, y);
  }

  @Implementation
  protected int nativeMapGetLayerCount(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? 0 : m.layers.size();
  }

  @Implementation
  protected void nativeMapSetOrientation(long handle, double rotation) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.rotation = rotation;
      m.changed();
    }
  }

  @Implementation
  protected void nativeMapSetOrientationAt(long handle, double rotation, float px, float py) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.rotationAt(rotation, px, py);
      m.changed();
    }
  }

  @Implementation
  protected double nativeMapGetOrientation(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? 0 : m.rotation;
  }

  @Implementation
  protected String[] nativeMapGetSpatialReference(long handle) {
    MapState m = Natives.map(handle);
    if (m == null || !m.initialized) {
      return null;
    }
    return new String[] {m.wkid > 0 ? String.valueOf(m.wkid) : null, m.wkt};
  }

  @Implementation
  protected double[] nativeMapGetMaxExtent(long handle) {
    MapState m = Natives.map(handle);
    return m == null || m.maxExtent == null ? null : m.maxExtent.clone();
  }

  @Implementation
  protected boolean nativeMapSetMaxExtent(long handle, double minX, double minY, double maxX, double maxY) {
    MapState m = Natives.map(handle);
    double[] e = {minX, minY, maxX, maxY};
    if (m == null || !MapState.valid(e)) {
      return false;
    }
    m.maxExtent = e;
    return true;
  }

  @Implementation
  protected void nativeMapSetExtent(long handle, double minX, double minY, double maxX, double maxY) {
    MapState m = Natives.map(handle);
    double[] e = {minX, minY, maxX, maxY};
    if (m == null || !MapState.valid(e)) {
      return;
    }
    if (m.initialized) {
      m.fit(e);
      m.changed();
    } else {
      m.pendingExtent = e;
    }
  }

  @Implementation
  protected void nativeSetBackground(long handle, int[] startArgb, int[] endArgb, float cx, float cy) {
    MapState m = Natives.map(handle);
    if (m != null && startArgb != null && startArgb.length == 4) {
      m.background = startArgb.clone();
      m.changed();
    }
  }

  @Implementation
  protected boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double minX, double minY,
      double maxX, double maxY) {
    MapState m = Natives.map(handle);
    if (m == null || (wkid <= 0 && (wkt == null || wkt.isEmpty()))) {
      return false;
    }
    double[] e = {minX, minY, maxX, maxY};
    if (MapState.valid(e)) {
      m.maxExtent = e;
    }
    if (!m.initialized) {
      m.pendingReference = new Object[] {wkid, wkt, e};
      m.tryInitialize();
    }
    return true;
  }

  @Implementation
  protected double nativeGetMinResolution(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? Double.NaN : m.minRes;
  }

  @Implementation
  protected double nativeGetMaxResolution(long handle) {
    MapState m = Natives.map(handle);
    return m == null ? Double.NaN : m.maxRes;
  }

  @Implementation
  protected void nativeSetMinResolution(long handle, double resolution) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.minRes = resolution;
      if (m.res > 0) {
        m.res = m.clamp(m.res);
      }
    }
  }

  @Implementation
  protected void nativeSetMaxResolution(long handle, double resolution) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.maxRes = resolution;
      if (m.res > 0) {
        m.res = m.clamp(m.res);
      }
    }
  }

  @Implementation
  protected void nativeForceRedraw(long handle) {
    MapState m = Natives.map(handle);
    if (m != null) {
      m.changed();
    }
  }

  @Implementation
  protected void nativeCreateGraphicImage(long handle, String jsonSymbol, int color, Bitmap bitmap, byte[] shape) {
    Draw.swatch(jsonSymbol, color, bitmap, shape);
  }

  @Implementation
  protected void nativeCreateGraphicImages(long handle, int count, String[] jsonSymbols, Object[] shapes, int width,
      int height, int color, Bitmap[] bitmaps) {
    for (int i = 0; i < count; i++) {
      Draw.swatch(jsonSymbols[i], color, bitmaps[i], (byte[]) shapes[i]);
    }
  }

  @Implementation
  protected double[] nativeQueryExtent(long handle) {
    MapState m = Natives.map(handle);
    return m == null || !m.initialized || !(m.res > 0) ? null : m.extent();
  }

  @Implementation
  protected long nativeGetGPSLayer(long handle) {
    MapState m = Natives.map(handle);
    if (m == null) {
      return 0;
    }
    if (m.gpsLayer == 0) {
      Natives.LayerState s = Natives.newLayer(null, Natives.GRAPHICS);
      s.map = handle;
      s.initialized = true;
      m.gpsLayer = s.handle;
    }
    return m.gpsLayer;
  }

  @Implementation
  protected long nativeLock(long handle) {
    return handle;
  }

  @Implementation
  protected long nativeUnlock(long handle) {
    return handle;
  }
}
