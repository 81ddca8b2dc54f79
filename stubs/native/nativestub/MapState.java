/*
 * Stand-in for the native rendering library (GLMapCore): the state of one native map, its screen
 * transform, its start-up and the requests it makes to its layers when the view changes.
 */
package nativestub;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** One map: view size, spatial reference, centre, resolution, rotation and its layer handles. */
final class MapState {
  static final double METERS_PER_DEGREE = 111319.49;
  static final double INCH = 0.0254;

  final long handle;
  /**
   * Held strongly: a collected MapSurface would release the thread pools of whatever test runs at
   * the time from its finalizer.
   */
  final View surface;
  int width, height;
  float dpi;
  int wkid;
  String wkt;
  double[] maxExtent;
  double cx, cy, res = Double.NaN, rotation;
  double minRes = Double.NaN, maxRes = Double.NaN;
  double[] pendingExtent;
  /** A centre and a resolution set before the start, kept like the pending extent. */
  double[] pendingCenter;
  double pendingRes = Double.NaN;
  int[] background = {255, 255, 255, 255};
  final List<Long> layers = new CopyOnWriteArrayList<>();
  long gpsLayer;
  boolean initialized;
  /** Set by nativeMapSetup: the surface has its size, as after the GL surface is made. */
  boolean setUp;
  /** A reference given by nativeSetSpatialReference before set-up: wkid, wkt, extent. */
  Object[] pendingReference;
  final AtomicBoolean framePosted = new AtomicBoolean();

  MapState(long handle, View surface, int width, int height, float dpi) {
    this.handle = handle;
    this.surface = surface;
    this.width = width;
    this.height = height;
    this.dpi = dpi;
  }

  int w() {
    return surface != null && surface.getWidth() > 0 ? surface.getWidth() : width;
  }

  int h() {
    return surface != null && surface.getHeight() > 0 ? surface.getHeight() : height;
  }

  boolean geographic() {
    return Shapes.isGeographic(wkid, wkt);
  }

  double toScaleFactor() {
    return dpi / INCH * (geographic() ? METERS_PER_DEGREE : 1);
  }

  float[] toScreen(double x, double y) {
    double a = Math.toRadians(rotation);
    double dx = (x - cx) / res, dy = (y - cy) / res;
    double u = dx * Math.cos(a) - dy * Math.sin(a);
    double v = dx * Math.sin(a) + dy * Math.cos(a);
    return new float[] {(float) (w() / 2.0 + u), (float) (h() / 2.0 - v)};
  }

  double[] toMap(double sx, double sy) {
    double a = Math.toRadians(rotation);
    double u = sx - w() / 2.0, v = h() / 2.0 - sy;
    double dx = u * Math.cos(a) + v * Math.sin(a);
    double dy = -u * Math.sin(a) + v * Math.cos(a);
    return new double[] {cx + dx * res, cy + dy * res};
  }

  /** Bounding box of the four screen corners: xmin, ymin, xmax, ymax. */
  double[] extent() {
    double[][] c = {toMap(0, 0), toMap(w(), 0), toMap(w(), h()), toMap(0, h())};
    double[] e = {c[0][0], c[0][1], c[0][0], c[0][1]};
    for (double[] p : c) {
      e[0] = Math.min(e[0], p[0]);
      e[1] = Math.min(e[1], p[1]);
      e[2] = Math.max(e[2], p[0]);
      e[3] = Math.max(e[3], p[1]);
    }
    return e;
  }

  double clamp(double r) {
    if (minRes > 0 && r < minRes) {
      r = minRes;
    }
    if (maxRes > 0 && r > maxRes) {
      r = maxRes;
    }
    return r;
  }

  /** Sets the resolution keeping the map point under the screen point (px, py) in place. */
  void resolutionAt(double r, double px, double py) {
    if (!(r > 0) || Double.isInfinite(r)) {
      return;
    }
    double[] before = toMap(px, py);
    res = clamp(r);
    double[] after = toMap(px, py);
    cx += before[0] - after[0];
    cy += before[1] - after[1];
  }

  /** Sets the rotation keeping the map point under the screen point (px, py) in place. */
  void rotationAt(double degrees, double px, double py) {
    double[] before = toMap(px, py);
    rotation = degrees;
    double[] after = toMap(px, py);
    cx += before[0] - after[0];
    cy += before[1] - after[1];
  }

  /** Centres the view on the extent and takes the resolution that shows all of it. */
  void fit(double[] e) {
    cx = (e[0] + e[2]) / 2;
    cy = (e[1] + e[3]) / 2;
    double r = Math.max((e[2] - e[0]) / w(), (e[3] - e[1]) / h());
    if (r > 0) {
      res = clamp(r);
    }
  }

  static boolean valid(double[] e) {
    return e != null && e.length == 4 && e[2] > e[0] && e[3] > e[1];
  }

  /**
   * Starts the map from the first initialized layer in it, or from the reference given, then calls
   * back MapSurface.spatialReferenceInitialized and each initialized layer's status.
   */
  void tryInitialize() {
    if (!setUp) {
      return;
    }
    if (!initialized && pendingReference != null) {
      double[] e = (double[]) pendingReference[2];
      start((Integer) pendingReference[0], (String) pendingReference[1], e, e);
    } else if (!initialized) {
      Natives.LayerState first = null;
      for (long l : layers) {
        Natives.LayerState s = Natives.layer(l);
        if (s != null && s.initialized && (s.wkid > 0 || s.wkt != null)) {
          first = s;
          break;
        }
      }
      if (first == null) {
        return;
      }
      double[] e = valid(first.initialExtent) ? first.initialExtent : first.fullExtent;
      start(first.wkid, first.wkt, e, first.fullExtent);
    } else {
      notifyLayers();
    }
  }

  void start(int wkid, String wkt, double[] extent, double[] full) {
    this.wkid = wkid;
    this.wkt = wkt;
    if (maxExtent == null && valid(full)) {
      maxExtent = full.clone();
    }
    double[] e = valid(pendingExtent) ? pendingExtent : extent;
    pendingExtent = null;
    pendingReference = null;
    if (valid(e)) {
      fit(e);
    } else if (!(res > 0)) {
      res = 1;
    }
    if (pendingCenter != null) {
      cx = pendingCenter[0];
      cy = pendingCenter[1];
    }
    if (pendingRes > 0) {
      res = clamp(pendingRes);
    }
    pendingCenter = null;
    pendingRes = Double.NaN;
    initialized = true;
    for (long l : layers) {
      Natives.LayerState s = Natives.layer(l);
      if (s != null && s.kind == Natives.GRAPHICS && s.wkid <= 0 && s.wkt == null) {
        s.wkid = wkid;
        s.wkt = wkt;
      }
    }
    Natives.post(() -> {
      View v = surface;
      if (Natives.map(handle) != null && v != null) {
        Natives.call(v, "spatialReferenceInitialized", new Class<?>[0]);
        notifyLayers();
      }
    });
    changed();
  }

  private static int mercator(int wkid) {
    return wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid;
  }

  /** Whether the map can show the layer: tiles only in the map's own spatial reference. */
  boolean fits(Natives.LayerState s) {
    if (s.kind != Natives.TILED && s.kind != Natives.LOCAL_TILED) {
      return true;
    }
    if (s.wkid > 0 && wkid > 0) {
      return mercator(s.wkid) == mercator(wkid);
    }
    return s.wkt == null || wkt == null || s.wkt.equals(wkt);
  }

  /**
   * Calls updateSpatialReferenceStatus once on each initialized layer in the map: 1 when the map
   * can show it, -1 for tiles in another spatial reference.
   */
  void notifyLayers() {
    if (!initialized) {
      return;
    }
    for (long l : layers) {
      final Natives.LayerState s = Natives.layer(l);
      final Object layer = s == null ? null : s.javaLayer.get();
      if (s != null && s.initialized && !s.statusSent && layer != null) {
        s.statusSent = true;
        final int status = fits(s) ? 1 : -1;
        Natives.post(() -> Natives.call(layer, "updateSpatialReferenceStatus", new Class<?>[] {int.class}, status));
      }
    }
  }

  /** The view or a layer changed: draw a frame on the main looper, as the GL thread would. */
  void changed() {
    if (framePosted.compareAndSet(false, true)) {
      Natives.post(() -> {
        framePosted.set(false);
        View v = surface;
        if (Natives.map(handle) != null && v != null) {
          Natives.call(v, "onDrawFrame", new Class<?>[] {javax.microedition.khronos.opengles.GL10.class},
              (Object) null);
        }
      });
    }
  }

  /** Asks each visible tiled layer for the tiles of the view and each dynamic layer for an image. */
  void requestData(boolean refresh) {
    if (!initialized || !(res > 0) || w() <= 0 || h() <= 0) {
      return;
    }
    double[] e = extent();
    for (long l : layers) {
      Natives.LayerState s = Natives.layer(l);
      Object layer = s == null ? null : s.javaLayer.get();
      if (s == null || !s.initialized || layer == null || !fits(s)) {
        continue;
      }
      if (s.kind == Natives.TILED) {
        requestTiles(s, layer, e);
      } else if (s.kind == Natives.LOCAL_TILED && s.visible) {
        for (int[] t : tilesFor(s, e, res)) {
          String k = Natives.tileKey(t[0], t[1], t[2]);
          if (!s.tiles.containsKey(k)) {
            s.tiles.put(k, readFile(ShadowArcGISLocalTiledLayer.tileFile(s, t[0], t[1], t[2])));
          }
        }
      } else if (s.kind == Natives.DYNAMIC && s.visible) {
        if (refresh || s.lastRequest == null || !java.util.Arrays.equals(s.lastRequest, e)) {
          s.lastRequest = e;
          Natives.call(layer, "requestImage",
              new Class<?>[] {int.class, int.class, double.class, double.class, double.class, double.class},
              w(), h(), e[0], e[1], e[2], e[3]);
        }
      }
    }
  }

  /** Waits, at most ms, for the tiles and images asked for the view to come back. */
  void awaitData(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (pending() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Whether a tile or image fetch of a visible layer is still running (read from the layer). */
  private boolean pending() {
    for (long l : layers) {
      Natives.LayerState s = Natives.layer(l);
      Object layer = s == null ? null : s.javaLayer.get();
      if (layer == null || !s.visible) {
        continue;
      }
      if (s.kind == Natives.TILED && !((java.util.Map<?, ?>) Natives.field(layer, "pending")).isEmpty()) {
        return true;
      }
      if (s.kind == Natives.DYNAMIC) {
        java.util.concurrent.Future<?> f = (java.util.concurrent.Future<?>) Natives.field(layer, "mPendingTask");
        if (f != null && !f.isDone()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Tiles (level, col, row) covering extent e at the layer's level for the current resolution. */
  static List<int[]> tilesFor(Natives.LayerState s, double[] e, double res) {
    List<int[]> out = new ArrayList<>();
    int level = s.lod(res);
    if (level < 0) {
      return out;
    }
    double r = s.resolutions[level];
    double tw = s.tileWidth * r, th = s.tileHeight * r;
    double[] b = e.clone();
    if (valid(s.fullExtent)) {
      b[0] = Math.max(b[0], s.fullExtent[0]);
      b[1] = Math.max(b[1], s.fullExtent[1]);
      b[2] = Math.min(b[2], s.fullExtent[2]);
      b[3] = Math.min(b[3], s.fullExtent[3]);
      if (b[0] >= b[2] || b[1] >= b[3]) {
        return out;
      }
    }
    int c0 = Math.max(0, (int) Math.floor((b[0] - s.originX) / tw));
    int c1 = (int) Math.floor((b[2] - s.originX) / tw);
    int r0 = Math.max(0, (int) Math.floor((s.originY - b[3]) / th));
    int r1 = (int) Math.floor((s.originY - b[1]) / th);
    for (int row = r0; row <= r1 && out.size() < 512; row++) {
      for (int col = c0; col <= c1 && out.size() < 512; col++) {
        out.add(new int[] {level, col, row});
      }
    }
    return out;
  }

  static byte[] readFile(java.io.File f) {
    try {
      return f != null && f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : new byte[0];
    } catch (java.io.IOException e) {
      return new byte[0];
    }
  }

  private void requestTiles(Natives.LayerState s, Object layer, double[] e) {
    List<int[]> need = s.visible ? tilesFor(s, e, res) : new ArrayList<>();
    List<String> keys = new ArrayList<>();
    for (int[] t : need) {
      keys.add(Natives.tileKey(t[0], t[1], t[2]));
    }
    for (String k : new ArrayList<>(s.requested)) {
      if (!keys.contains(k) && !s.tiles.containsKey(k)) {
        s.requested.remove(k);
        String[] p = k.split("/");
        Natives.call(layer, "cancelRequest", new Class<?>[] {int.class, int.class, int.class},
            Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
      }
    }
    for (int i = 0; i < need.size(); i++) {
      String k = keys.get(i);
      if (!s.tiles.containsKey(k) && s.requested.add(k)) {
        int[] t = need.get(i);
        Natives.call(layer, "requestTile", new Class<?>[] {int.class, int.class, int.class}, t[0], t[1], t[2]);
      }
    }
  }
}
