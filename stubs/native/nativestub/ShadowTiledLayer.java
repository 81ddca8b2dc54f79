/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.TiledLayer, run by Robolectric in place of the library.
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Tiled layers: image adjustments kept and read back, level of detail, the tile store. */
@Implements(className = "com.esri.android.map.TiledLayer", isInAndroidSdk = false)
public class ShadowTiledLayer extends ShadowLayer {

  @Implementation
  protected void clearTiles(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.tiles.clear();
      s.requested.clear();
      changed(s);
    }
  }

  @Implementation
  protected void nativeSetBrightness(long handle, float brightness) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.brightness = brightness;
      changed(s);
    }
  }

  @Implementation
  protected float nativeGetBrightness(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? Float.NaN : s.brightness;
  }

  @Implementation
  protected void nativeSetContrast(long handle, float contrast) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.contrast = contrast;
      changed(s);
    }
  }

  @Implementation
  protected float nativeGetContrast(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? Float.NaN : s.contrast;
  }

  @Implementation
  protected void nativeSetGamma(long handle, float gamma) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.gamma = gamma;
      changed(s);
    }
  }

  @Implementation
  protected float nativeGetGamma(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? Float.NaN : s.gamma;
  }

  @Implementation
  protected int nativeComputeLOD(long handle, double resolution) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? -1 : s.lod(resolution);
  }
}
