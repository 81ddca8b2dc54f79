/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.ags.ArcGISLocalTiledLayer, run by Robolectric in place of the library.
 */
package nativestub;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A local tile cache folder: conf.json holds the tile scheme and extents (see README.md beside
 * this file), and the tiles lie under it as L{level}/R{row}/C{col}.png.
 */
@Implements(className = "com.esri.android.map.ags.ArcGISLocalTiledLayer", isInAndroidSdk = false)
public class ShadowArcGISLocalTiledLayer extends ShadowTiledLayer {

  @Implementation
  protected long nativeCreateLayer() {
    return create(Natives.LOCAL_TILED);
  }

  @Implementation
  @SuppressWarnings("unchecked")
  protected boolean nativeInitLayer(long handle, String tileSourceFile) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null || tileSourceFile == null) {
      return false;
    }
    File dir = new File(tileSourceFile);
    File conf = dir.isDirectory() ? new File(dir, "conf.json") : dir;
    try {
      Map<String, Object> c = new ObjectMapper().readValue(conf, Map.class);
      s.wkid = c.get("wkid") == null ? 0 : ((Number) c.get("wkid")).intValue();
      s.wkt = (String) c.get("wkt");
      double[] origin = doubles(c.get("origin"));
      s.originX = origin[0];
      s.originY = origin[1];
      s.resolutions = doubles(c.get("resolutions"));
      s.scales = c.get("scales") == null ? null : doubles(c.get("scales"));
      s.tileWidth = c.get("tileWidth") == null ? 256 : ((Number) c.get("tileWidth")).intValue();
      s.tileHeight = c.get("tileHeight") == null ? s.tileWidth : ((Number) c.get("tileHeight")).intValue();
      s.dpi = c.get("dpi") == null ? 96 : ((Number) c.get("dpi")).intValue();
      s.fullExtent = doubles(c.get("fullExtent"));
      s.initialExtent = c.get("initialExtent") == null ? s.fullExtent.clone() : doubles(c.get("initialExtent"));
      s.cachePath = conf.getAbsoluteFile().getParent();
      if ((s.wkid <= 0 && s.wkt == null) || s.resolutions.length == 0 || s.fullExtent.length != 4) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    initialized(s);
    return true;
  }

  /** The file of a tile, or null for a layer that has no cache folder. */
  static File tileFile(Natives.LayerState s, int level, int col, int row) {
    return s.cachePath == null ? null
        : new File(s.cachePath, "L" + level + File.separator + "R" + row + File.separator + "C" + col + ".png");
  }

  private static double[] doubles(Object o) {
    List<?> l = (List<?>) o;
    double[] d = new double[l.size()];
    for (int i = 0; i < d.length; i++) {
      d[i] = ((Number) l.get(i)).doubleValue();
    }
    return d;
  }
}
