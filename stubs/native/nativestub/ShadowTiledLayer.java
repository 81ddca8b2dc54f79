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
    adjust(handle, 0, brightness);
  }

  @Implementation
  protected float nativeGetBrightness(long handle) {
    return adjustment(handle, 0);
  }

  @Implementation
  protected void nativeSetContrast(long handle, float contrast) {
    adjust(handle, 1, contrast);
  }

  @Implementation
  protected float nativeGetContrast(long handle) {
    return adjustment(handle, 1);
  }

  @Implementation
  protected void nativeSetGamma(long handle, float gamma) {
    adjust(handle, 2, gamma);
  }

  @Implementation
  protected float nativeGetGamma(long handle) {
    return adjustment(handle, 2);
  }

  @Implementation
  protected int nativeComputeLOD(long handle, double resolution) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? -1 : s.lod(resolution);
  }
}
