/*
 * Stand-in for the native rendering library (GLMapCore): plain drawing of a map into a bitmap
 * (background, tiles, images, graphics) and of symbol swatches.
 */
package nativestub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/** Draws plainly what the map holds: no label, no pattern, one colour per symbol. */
final class Draw {
  /** The last decoded tiles and images, at most 128. */
  private static final Map<String, Bitmap> decoded = java.util.Collections.synchronizedMap(
      new java.util.LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
          return size() > 128;
        }
      });
  private static final ObjectMapper JSON = new ObjectMapper();

  private Draw() {
  }

  /** Drops the decoded bitmap kept for a tile or image that changed. */
  static void forget(Natives.LayerState s, String key) {
    decoded.remove(s.handle + ":" + key);
  }

  private static Bitmap bitmap(Natives.LayerState s, String key, byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    String k = s.handle + ":" + key;
    Bitmap b = decoded.get(k);
    if (b == null) {
      b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (b != null) {
        decoded.put(k, b);
      }
    }
    return b;
  }

  /** The map at its current view into a canvas in screen pixels. */
  static void map(MapState m, Canvas c) {
    int[] bg = m.background;
    c.drawColor(Color.argb(bg[3], bg[0], bg[1], bg[2]));
    if (!m.initialized || !(m.res > 0)) {
      return;
    }
    double[] e = m.extent();
    for (long l : m.layers) {
      Natives.LayerState s = Natives.layer(l);
      if (s != null && s.visible && s.initialized && m.fits(s)) {
        layer(m, s, c, e);
      }
    }
    Natives.LayerState gps = Natives.layer(m.gpsLayer);
    if (gps != null && gps.visible) {
      graphics(m, gps, c);
    }
  }

  private static void layer(MapState m, Natives.LayerState s, Canvas c, double[] e) {
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
    p.setAlpha(Math.round(255 * Math.max(0, Math.min(1, s.opacity))));
    c.save();
    c.rotate((float) -m.rotation, m.w() / 2f, m.h() / 2f);
    if (s.kind == Natives.TILED || s.kind == Natives.LOCAL_TILED) {
      List<int[]> tiles = MapState.tilesFor(s, e, m.res);
      for (int[] t : tiles) {
        String k = Natives.tileKey(t[0], t[1], t[2]);
        Bitmap b = bitmap(s, k, s.tiles.get(k));
        if (b != null) {
          double r = s.resolutions[t[0]];
          double x0 = s.originX + t[1] * s.tileWidth * r, y0 = s.originY - t[2] * s.tileHeight * r;
          c.drawBitmap(b, null, rect(m, x0, y0 - s.tileHeight * r, x0 + s.tileWidth * r, y0), p);
        }
      }
    } else if (s.kind == Natives.DYNAMIC && s.imageExtent != null) {
      Bitmap b = bitmap(s, "image", s.image);
      if (b != null) {
        double[] ie = s.imageExtent;
        c.drawBitmap(b, null, rect(m, ie[0], ie[1], ie[2], ie[3]), p);
      }
    }
    c.restore();
    if (s.kind == Natives.GRAPHICS) {
      graphics(m, s, c);
    }
  }

  /** Screen rectangle of a map box without rotation (the canvas is rotated instead). */
  private static RectF rect(MapState m, double xmin, double ymin, double xmax, double ymax) {
    float l = (float) (m.w() / 2.0 + (xmin - m.cx) / m.res), r = (float) (m.w() / 2.0 + (xmax - m.cx) / m.res);
    float t = (float) (m.h() / 2.0 - (ymax - m.cy) / m.res), b = (float) (m.h() / 2.0 - (ymin - m.cy) / m.res);
    return new RectF(l, t, r, b);
  }

  private static void graphics(MapState m, Natives.LayerState s, Canvas c) {
    Map<String, Object> renderer = parse(s.renderer);
    Map<String, Object> selection = parse(s.selectionSymbol);
    for (Natives.GraphicState g : s.graphicList()) {
      Shapes.Shape shape = g.shape();
      if (!g.visible || shape == null) {
        continue;
      }
      Map<String, Object> sym = parse(g.symbol);
      if (sym == null && renderer != null) {
        sym = rendered(renderer, attributes(g.attributes));
      }
      if (s.selection.contains(g.id)) {
        sym = selection != null ? selection : Map.of("color", List.of(0, 255, 255, 255));
      }
      // This stub draws every symbol as a plain dot, line or area in the symbol's colour. Picture
      // markers, text symbols and fill patterns become coloured dots or areas, and no labels are
      // drawn. The native renderer draws images, text and patterns.
      shape(c, shape, sym, (x, y) -> m.toScreen(x, y), s.opacity);
    }
  }

  interface Transform {
    float[] apply(double x, double y);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> parse(String json) {
    if (json == null) {
      return null;
    }
    try {
      return JSON.readValue(json, Map.class);
    } catch (Exception e) {
      return null;
    }
  }

  /** Attributes from the layer's form [{"n":name,"v":"text","t":type}] as name to text. */
  static Map<String, String> attributes(String json) {
    Map<String, String> out = new java.util.HashMap<>();
    if (json == null) {
      return out;
    }
    try {
      for (Object o : JSON.readValue(json, List.class)) {
        Map<?, ?> a = (Map<?, ?>) o;
        out.put(String.valueOf(a.get("n")), a.get("v") == null ? null : String.valueOf(a.get("v")));
      }
    } catch (Exception e) {
      // unreadable attributes count as none
    }
    return out;
  }

  /** The symbol a simple, unique value or class breaks renderer gives for the attributes. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> rendered(Map<String, Object> r, Map<String, String> attrs) {
    if (r.get("symbol") instanceof Map) {
      return (Map<String, Object>) r.get("symbol");
    }
    if (r.get("uniqueValueInfos") instanceof List) {
      String v = attrs.get(String.valueOf(r.get("field1")));
      for (Object o : (List<Object>) r.get("uniqueValueInfos")) {
        Map<String, Object> info = (Map<String, Object>) o;
        if (v != null && v.equals(String.valueOf(info.get("value")))) {
          return (Map<String, Object>) info.get("symbol");
        }
      }
    } else if (r.get("classBreakInfos") instanceof List) {
      try {
        double v = Double.parseDouble(attrs.get(String.valueOf(r.get("field"))));
        double min = r.get("minValue") instanceof Number ? ((Number) r.get("minValue")).doubleValue() : -Double.MAX_VALUE;
        for (Object o : (List<Object>) r.get("classBreakInfos")) {
          Map<String, Object> info = (Map<String, Object>) o;
          double max = ((Number) info.get("classMaxValue")).doubleValue();
          if (v >= min && v <= max) {
            return (Map<String, Object>) info.get("symbol");
          }
          min = max;
        }
      } catch (RuntimeException e) {
        // no number: default symbol
      }
    }
    return (Map<String, Object>) r.get("defaultSymbol");
  }

  /** A JSON colour [r, g, b, a], or the fallback. */
  static int color(Object o, int fallback) {
    if (o instanceof List && ((List<?>) o).size() >= 3) {
      List<?> l = (List<?>) o;
      int a = l.size() > 3 ? ((Number) l.get(3)).intValue() : 255;
      return Color.argb(a, ((Number) l.get(0)).intValue(), ((Number) l.get(1)).intValue(),
          ((Number) l.get(2)).intValue());
    }
    return fallback;
  }

  static float number(Object o, float fallback) {
    return o instanceof Number ? ((Number) o).floatValue() : fallback;
  }

  /** One shape in its symbol's colour: a dot for points, a line, or a filled and outlined area. */
  @SuppressWarnings("unchecked")
  static void shape(Canvas c, Shapes.Shape shape, Map<String, Object> sym, Transform t, float opacity) {
    int color = color(sym == null ? null : sym.get("color"), Color.BLACK);
    Map<String, Object> outline = sym == null || !(sym.get("outline") instanceof Map) ? null
        : (Map<String, Object>) sym.get("outline");
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setAlpha(Math.round(Color.alpha(color) * Math.max(0, Math.min(1, opacity))));
    if (shape.type == Shapes.POINT || shape.type == Shapes.MULTIPOINT) {
      float size = sym == null ? 8 : number(sym.get("size"), sym.get("width") instanceof Number
          ? number(sym.get("width"), 8) : 8);
      for (double[] path : shape.paths) {
        for (int i = 0; i < path.length; i += 2) {
          float[] s = t.apply(path[i], path[i + 1]);
          c.drawCircle(s[0], s[1], Math.max(1, size / 2), p);
        }
      }
      return;
    }
    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    for (double[] pts : shape.paths) {
      for (int i = 0; i < pts.length; i += 2) {
        float[] s = t.apply(pts[i], pts[i + 1]);
        if (i == 0) {
          path.moveTo(s[0], s[1]);
        } else {
          path.lineTo(s[0], s[1]);
        }
      }
      if (shape.type == Shapes.POLYGON) {
        path.close();
      }
    }
    if (shape.type == Shapes.POLYGON) {
      p.setStyle(Paint.Style.FILL);
      c.drawPath(path, p);
      if (outline != null) {
        p.setColor(color(outline.get("color"), color));
        p.setStrokeWidth(number(outline.get("width"), 1));
        p.setStyle(Paint.Style.STROKE);
        c.drawPath(path, p);
      }
    } else {
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Math.max(1, sym == null ? 1 : number(sym.get("width"), 1)));
      c.drawPath(path, p);
    }
  }

  /**
   * A symbol swatch: the bitmap filled with the background colour (passed with red and blue
   * swapped), then the shape fitted into it in the symbol's colour.
   */
  static void swatch(String json, int color, Bitmap bitmap, byte[] bytes) {
    if (bitmap == null) {
      return;
    }
    Canvas c = new Canvas(bitmap);
    c.drawColor(Color.argb(Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color)));
    Shapes.Shape shape = Shapes.decode(bytes);
    if (shape == null || shape.pointCount() == 0) {
      return;
    }
    double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (double[] p : shape.paths) {
      for (int i = 0; i < p.length; i += 2) {
        e[0] = Math.min(e[0], p[i]);
        e[1] = Math.min(e[1], p[i + 1]);
        e[2] = Math.max(e[2], p[i]);
        e[3] = Math.max(e[3], p[i + 1]);
      }
    }
    final int w = bitmap.getWidth(), h = bitmap.getHeight();
    double span = Math.max(e[2] - e[0], e[3] - e[1]);
    final double k = span > 0 ? Math.min(w, h) * 0.8 / span : 0;
    final double mx = (e[0] + e[2]) / 2, my = (e[1] + e[3]) / 2;
    shape(c, shape, parse(json), (x, y) -> new float[] {(float) (w / 2.0 + (x - mx) * k),
        (float) (h / 2.0 - (y - my) * k)}, 1f);
  }
}
