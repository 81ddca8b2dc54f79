/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.Layer, run by Robolectric in place of the library.
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** What every layer keeps natively: visibility, opacity and extents. */
@Implements(className = "com.esri.android.map.Layer", isInAndroidSdk = false)
public class ShadowLayer {
  @RealObject
  Object layer;

  /** Creates the state of a layer of the given kind for this Java layer. */
  long create(int kind) {
    return Natives.newLayer(layer, kind).handle;
  }

  /** A change that shows: the map the layer is in draws again. */
  static void changed(Natives.LayerState s) {
    MapState m = s == null ? null : Natives.map(s.map);
    if (m != null) {
      m.changed();
    }
  }

  /** Stores brightness (0), contrast (1) or gamma (2); the map draws again. */
  static void adjust(long handle, int which, float value) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.adjustments[which] = value;
      changed(s);
    }
  }

  /** Brightness (0), contrast (1) or gamma (2), NaN for an unknown layer. */
  static float adjustment(long handle, int which) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? Float.NaN : s.adjustments[which];
  }

  /** The layer has its reference now: start its map or tell the layer the map's status. */
  static void initialized(Natives.LayerState s) {
    s.initialized = true;
    MapState m = Natives.map(s.map);
    if (m != null) {
      m.tryInitialize();
      m.changed();
    }
  }

  @Implementation
  protected void nativeSetInitialExtent(long handle, double xmin, double ymin, double xmax, double ymax) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.initialExtent = new double[] {xmin, ymin, xmax, ymax};
    }
  }

  @Implementation
  protected double[] navtiveGetInitialExtent(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null || s.initialExtent == null ? null : s.initialExtent.clone();
  }

  @Implementation
  protected double[] nativeGetFullExtent(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null || s.fullExtent == null ? null : s.fullExtent.clone();
  }

  @Implementation
  protected void nativeSetVisible(long handle, boolean visible) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.visible = visible;
      changed(s);
    }
  }

  @Implementation
  protected void nativeSetOpacity(long handle, float opacity) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.opacity = opacity;
      changed(s);
    }
  }

  @Implementation
  protected void nativeRelease(long handle) {
    Natives.LayerState s = Natives.layers.remove(handle);
    MapState m = s == null ? null : Natives.map(s.map);
    if (m != null) {
      m.layers.remove(handle);
      m.changed();
    }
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
