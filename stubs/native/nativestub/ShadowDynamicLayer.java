/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.DynamicLayer, run by Robolectric in place of the library.
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Dynamic layers: reference and extent, the image handed back for requestImage, adjustments. */
@Implements(className = "com.esri.android.map.DynamicLayer", isInAndroidSdk = false)
public class ShadowDynamicLayer extends ShadowLayer {

  @Implementation
  protected long nativeCreateLayer() {
    return create(Natives.DYNAMIC);
  }

  @Implementation
  protected boolean nativeInitialize(long handle, int wkid, String wkt, double xmin, double ymin, double xmax,
      double ymax) {
    Natives.LayerState s = Natives.layer(handle);
    double[] e = {xmin, ymin, xmax, ymax};
    if (s == null || (wkid <= 0 && wkt == null) || !MapState.valid(e)) {
      return false;
    }
    s.wkid = wkid;
    s.wkt = wkt;
    s.fullExtent = e;
    initialized(s);
    return true;
  }

  @Implementation
  protected void nativeSetImage(long handle, double minX, double minY, double maxX, double maxY, byte[] raw,
      int len) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.image = raw == null ? null : java.util.Arrays.copyOf(raw, Math.min(len, raw.length));
      s.imageExtent = new double[] {minX, minY, maxX, maxY};
      Draw.forget(s, "image");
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
  protected void nativeRefresh(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.lastRequest = null;
      changed(s);
    }
  }
}
