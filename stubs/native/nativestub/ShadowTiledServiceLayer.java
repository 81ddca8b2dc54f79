/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.TiledServiceLayer, run by Robolectric in place of the library.
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Tiled service layers: the tile scheme, and the tiles handed back for requestTile. */
@Implements(className = "com.esri.android.map.TiledServiceLayer", isInAndroidSdk = false)
public class ShadowTiledServiceLayer extends ShadowTiledLayer {

  @Implementation
  protected long nativeCreateLayer() {
    return create(Natives.TILED);
  }

  @Implementation
  protected void nativeSetCachePath(long handle, String path) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.cachePath = path;
    }
  }

  @Implementation
  protected boolean nativeInitialize(long handle, int srid, String srtext, double originX, double originY,
      double xmin, double ymin, double xmax, double ymax, double[] scales, double[] resolutions, int levels,
      int dpi, int tileWidth, int tileHeight) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null || resolutions == null || resolutions.length == 0 || tileWidth <= 0 || tileHeight <= 0
        || (srid <= 0 && srtext == null)) {
      return false;
    }
    s.wkid = srid;
    s.wkt = srtext;
    s.originX = originX;
    s.originY = originY;
    s.fullExtent = new double[] {xmin, ymin, xmax, ymax};
    s.scales = scales;
    s.resolutions = levels > 0 && levels < resolutions.length
        ? java.util.Arrays.copyOf(resolutions, levels) : resolutions.clone();
    s.dpi = dpi;
    s.tileWidth = tileWidth;
    s.tileHeight = tileHeight;
    initialized(s);
    return true;
  }

  @Implementation
  protected void nativeSetTile(long handle, int level, int col, int row, byte[] data, int size) {
    Natives.LayerState s = Natives.layer(handle);
    String k = Natives.tileKey(level, col, row);
    if (s != null && s.requested.contains(k)) {
      s.tiles.put(k, data == null ? new byte[0] : java.util.Arrays.copyOf(data, Math.min(size, data.length)));
      Draw.forget(s, k);
      changed(s);
    }
  }
}
