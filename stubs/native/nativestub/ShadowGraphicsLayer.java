/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.GraphicsLayer, run by Robolectric in place of the library.
 */
package nativestub;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Graphics by id: symbol, shape, info template and attributes as JSON, visibility, hit-testing. */
@Implements(className = "com.esri.android.map.GraphicsLayer", isInAndroidSdk = false)
public class ShadowGraphicsLayer extends ShadowLayer {

  @Implementation
  protected long nativeCreateLayer(String name) {
    return create(Natives.GRAPHICS);
  }

  @Implementation
  protected void nativeInitialize(long handle, String wkt, int wkid, double xmin, double ymin, double xmax,
      double ymax) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return;
    }
    MapState m = Natives.map(s.map);
    if (wkid <= 0 && wkt == null && m != null && m.initialized) {
      wkid = m.wkid;
      wkt = m.wkt;
    }
    s.wkid = wkid;
    s.wkt = wkt;
    double[] e = {xmin, ymin, xmax, ymax};
    s.fullExtent = MapState.valid(e) ? e : null;
    initialized(s);
  }

  static int add(Natives.LayerState s, String symbol, byte[] shape, String template, String attributes) {
    synchronized (s) {
      Natives.GraphicState g = new Natives.GraphicState(s.nextGraphic++);
      g.symbol = symbol;
      g.setShape(shape);
      g.infoTemplate = template;
      g.attributes = attributes;
      s.graphics.put(g.id, g);
      return g.id;
    }
  }

  static Natives.GraphicState graphic(long handle, int uid) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return null;
    }
    synchronized (s) {
      return s.graphics.get(uid);
    }
  }

  @Implementation
  protected void nativeRemoveAll(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      synchronized (s) {
        s.graphics.clear();
        s.selection.clear();
      }
      changed(s);
    }
  }

  @Implementation
  protected int nativeAddGraphic(long handle, String symbolJson, byte[] geometry, String infoTemplateJson,
      String attributesJson) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return -1;
    }
    int id = add(s, symbolJson, geometry, infoTemplateJson, attributesJson);
    changed(s);
    return id;
  }

  /** The text of a direct buffer up to its terminating NUL, or null. */
  static String text(ByteBuffer[] blocks, int i) {
    ByteBuffer b = blocks == null || i >= blocks.length ? null : blocks[i];
    if (b == null) {
      return null;
    }
    int n = 0;
    while (n < b.capacity() && b.get(n) != 0) {
      n++;
    }
    byte[] bytes = new byte[n];
    for (int k = 0; k < n; k++) {
      bytes[k] = b.get(k);
    }
    return new String(bytes);
  }

  @Implementation
  protected int[] nativeAddGraphics(long handle, ByteBuffer[] symbolBlocks, byte[][] geometries,
      ByteBuffer[] infoTemplateBlocks, ByteBuffer[] attributeBlocks) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null || geometries == null) {
      return null;
    }
    // Entries are packed at the front; a slot whose four parts are all null is a skipped graphic.
    int n = 0;
    for (int i = 0; i < geometries.length; i++) {
      if (geometries[i] != null || text(symbolBlocks, i) != null || text(infoTemplateBlocks, i) != null
          || text(attributeBlocks, i) != null) {
        n = i + 1;
      }
    }
    int[] ids = new int[n];
    for (int i = 0; i < n; i++) {
      ids[i] = add(s, text(symbolBlocks, i), geometries[i], text(infoTemplateBlocks, i), text(attributeBlocks, i));
    }
    changed(s);
    return ids;
  }

  /** Graphics whose shape on screen lies within tolerance pixels of (x, y), topmost first. */
  @Implementation
  protected int[] nativeGetGraphicsAt(long handle, double x, double y, int tolerance, int limit) {
    Natives.LayerState s = Natives.layer(handle);
    MapState m = s == null ? null : Natives.map(s.map);
    if (m == null || !m.initialized || !(m.res > 0)) {
      return new int[0];
    }
    List<Natives.GraphicState> all = s.graphicList();
    List<Integer> hits = new ArrayList<>();
    Geometry at = Shapes.JTS.createPoint(new Coordinate(x, y));
    for (int i = all.size() - 1; i >= 0 && (limit <= 0 || hits.size() < limit); i--) {
      Natives.GraphicState g = all.get(i);
      Shapes.Shape shape = g.visible ? g.shape() : null;
      if (shape == null || shape.pointCount() == 0) {
        continue;
      }
      Shapes.Shape screen = new Shapes.Shape(shape.type);
      for (double[] p : shape.paths) {
        double[] q = new double[p.length];
        for (int k = 0; k < p.length; k += 2) {
          float[] sp = m.toScreen(p[k], p[k + 1]);
          q[k] = sp[0];
          q[k + 1] = sp[1];
        }
        screen.paths.add(q);
      }
      if (Shapes.toJts(screen).distance(at) <= Math.max(tolerance, 0)) {
        hits.add(g.id);
      }
    }
    int[] r = new int[hits.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = hits.get(i);
    }
    return r;
  }

  @Implementation
  protected int[] nativeGetGraphics(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return new int[0];
    }
    synchronized (s) {
      return s.graphics.keySet().stream().mapToInt(Integer::intValue).toArray();
    }
  }

  @Implementation
  protected double nativeGetMaxScale(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? 0 : s.maxScale;
  }

  @Implementation
  protected double nativeGetMinScale(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? 0 : s.minScale;
  }

  @Implementation
  protected void nativeSetMaxScale(long handle, double maxScale) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.maxScale = maxScale;
    }
  }

  @Implementation
  protected void nativeSetMinScale(long handle, double minScale) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.minScale = minScale;
    }
  }

  @Implementation
  protected int nativeGetNumberOfGraphics(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return 0;
    }
    synchronized (s) {
      return s.graphics.size();
    }
  }

  /** Moves the shape by (dx, dy). */
  static void translate(Natives.GraphicState g, double dx, double dy) {
    Shapes.Shape shape = g.shape();
    if (shape == null) {
      return;
    }
    Shapes.Shape moved = new Shapes.Shape(shape.type);
    for (double[] p : shape.paths) {
      double[] q = p.clone();
      for (int i = 0; i < q.length; i += 2) {
        q[i] += dx;
        q[i + 1] += dy;
      }
      moved.paths.add(q);
    }
    g.setShape(Shapes.encode(moved));
  }

  /** Moves the graphic so that its point, or the centre of its extent, is at (x, y). */
  @Implementation
  protected void nativeMoveGraphic(long handle, int uid, double x, double y) {
    Natives.GraphicState g = graphic(handle, uid);
    Shapes.Shape shape = g == null ? null : g.shape();
    if (shape == null || shape.pointCount() == 0) {
      return;
    }
    org.locationtech.jts.geom.Envelope e = Shapes.toJts(shape).getEnvelopeInternal();
    translate(g, x - (e.getMinX() + e.getMaxX()) / 2, y - (e.getMinY() + e.getMaxY()) / 2);
    changed(Natives.layer(handle));
  }

  @Implementation
  protected void nativeMoveAllGraphics(long handle, double x, double y, double x2, double y2) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      for (Natives.GraphicState g : s.graphicList()) {
        translate(g, x2 - x, y2 - y);
      }
      changed(s);
    }
  }

  @Implementation
  protected void nativeRemoveGraphicById(long handle, int uid) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      synchronized (s) {
        s.graphics.remove(uid);
        s.selection.remove(uid);
      }
      changed(s);
    }
  }

  @Implementation
  protected void nativeUpdateGraphic(long handle, int uid, String symbolJson, byte[] geometry,
      String infoTemplateJson, String attributesJson) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.symbol = symbolJson;
      g.setShape(geometry);
      g.infoTemplate = infoTemplateJson;
      g.attributes = attributesJson;
      changed(Natives.layer(handle));
    }
  }

  @Implementation
  protected void nativeUpdateGraphicGeometry(long handle, int uid, byte[] geometry) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.setShape(geometry);
      changed(Natives.layer(handle));
    }
  }

  @Implementation
  protected void nativeUpdateGraphicAttributes(long handle, int uid, String attributesJson) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.attributes = attributesJson;
      changed(Natives.layer(handle));
    }
  }

  @Implementation
  protected void nativeUpdateGraphicInfoTemplate(long handle, int uid, String infoTemplateJson) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.infoTemplate = infoTemplateJson;
    }
  }

  @Implementation
  protected void nativeUpdateGraphicSymbol(long handle, int uid, String symbolJson) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.symbol = symbolJson;
      changed(Natives.layer(handle));
    }
  }

  @Implementation
  protected void nativeSetGraphicVisible(long handle, int uid, boolean value) {
    Natives.GraphicState g = graphic(handle, uid);
    if (g != null) {
      g.visible = value;
      changed(Natives.layer(handle));
    }
  }

  @Implementation
  protected String nativeGetSymbol(long handle, int uid) {
    Natives.GraphicState g = graphic(handle, uid);
    return g == null ? null : g.symbol;
  }

  @Implementation
  protected String nativeGetAttributes(long handle, int uid) {
    Natives.GraphicState g = graphic(handle, uid);
    return g == null ? null : g.attributes;
  }

  @Implementation
  protected String nativeGetInfoTemplate(long handle, int uid) {
    Natives.GraphicState g = graphic(handle, uid);
    return g == null ? null : g.infoTemplate;
  }

  @Implementation
  protected byte[] nativeGetGeometry(long handle, int uid) {
    Natives.GraphicState g = graphic(handle, uid);
    return g == null ? null : g.shape;
  }

  @Implementation
  protected boolean nativeSetRenderer(long handle, String rendererJson) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return false;
    }
    s.renderer = rendererJson;
    changed(s);
    return true;
  }

  @Implementation
  protected byte[] nativeGetRenderer(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null || s.renderer == null ? null : s.renderer.getBytes();
  }
}
