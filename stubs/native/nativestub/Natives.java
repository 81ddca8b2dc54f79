/*
 * Stand-in for the native rendering library (GLMapCore and the libraries loaded beside it): the
 * state that the shadows in this package keep per native handle, and the calls back into Java.
 */
package nativestub;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Handles, the state behind them, and reflective calls back into the project's classes. */
final class Natives {
  private static final AtomicLong nextHandle = new AtomicLong(0x1000);
  static final Map<Long, MapState> maps = new ConcurrentHashMap<>();
  static final Map<Long, LayerState> layers = new ConcurrentHashMap<>();

  private Natives() {
  }

  static long newHandle() {
    return nextHandle.incrementAndGet();
  }

  static MapState map(long handle) {
    return maps.get(handle);
  }

  static LayerState layer(long handle) {
    return layers.get(handle);
  }

  static LayerState newLayer(Object javaLayer, int kind) {
    LayerState s = new LayerState(newHandle(), javaLayer, kind);
    layers.put(s.handle, s);
    return s;
  }

  /** Runs r on the main looper, as the native library calls back from its own thread. */
  static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  /** Calls a (possibly private or protected) method declared on the object's class or a superclass. */
  static Object call(Object target, String name, Class<?>[] types, Object... args) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
      } catch (NoSuchMethodException e) {
        // look further up
      } catch (InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new IllegalStateException(t);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no method " + name + " on " + target.getClass());
  }

  /** The value of a field declared on the object's class or a superclass. */
  static Object field(Object target, String name) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look further up
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no field " + name + " on " + target.getClass());
  }

  /** Layer kinds. */
  static final int TILED = 1, LOCAL_TILED = 2, DYNAMIC = 3, GRAPHICS = 4;

  /** One graphic of a graphics layer. */
  static final class GraphicState {
    final int id;
    String symbol;
    byte[] shape;
    String infoTemplate;
    String attributes;
    boolean visible = true;
    /** Decoded form of shape, made on first use. */
    Shapes.Shape decoded;

    GraphicState(int id) {
      this.id = id;
    }

    Shapes.Shape shape() {
      if (decoded == null && shape != null) {
        decoded = Shapes.decode(shape);
      }
      return decoded;
    }

    void setShape(byte[] bytes) {
      shape = bytes;
      decoded = null;
    }
  }

  /** A layer behind a native handle. */
  static final class LayerState {
    final long handle;
    final int kind;
    /** Weak, so that a layer no longer used can be collected and release its handle. */
    final WeakReference<Object> javaLayer;
    long map;
    boolean visible = true;
    float opacity = 1f;
    double[] initialExtent;
    double[] fullExtent;
    int wkid;
    String wkt;
    boolean initialized;
    boolean statusSent;
    /** Brightness, contrast and gamma, stored and read back. */
    final float[] adjustments = {0f, 0f, 1f};
    double minScale, maxScale;
    // tile scheme
    double originX, originY;
    double[] scales, resolutions;
    int dpi = 96, tileWidth = 256, tileHeight = 256;
    String cachePath;
    final Map<String, byte[]> tiles = new ConcurrentHashMap<>();
    final Set<String> requested = ConcurrentHashMap.newKeySet();
    // dynamic image
    double[] imageExtent;
    byte[] image;
    double[] lastRequest;
    // graphics
    final Map<Integer, GraphicState> graphics = new LinkedHashMap<>();
    int nextGraphic = 1;
    String renderer;
    final TreeSet<Integer> selection = new TreeSet<>();
    String selectionSymbol;

    LayerState(long handle, Object javaLayer, int kind) {
      this.handle = handle;
      this.javaLayer = new WeakReference<>(javaLayer);
      this.kind = kind;
    }

    /** The level whose resolution is nearest to res, or -1 without a tile scheme. */
    int lod(double res) {
      if (resolutions == null || resolutions.length == 0 || !(res > 0)) {
        return -1;
      }
      int best = 0;
      for (int i = 1; i < resolutions.length; i++) {
        if (Math.abs(Math.log(resolutions[i] / res)) < Math.abs(Math.log(resolutions[best] / res))) {
          best = i;
        }
      }
      return best;
    }

    synchronized List<GraphicState> graphicList() {
      return new ArrayList<>(graphics.values());
    }
  }

  static String tileKey(int level, int col, int row) {
    return level + "/" + col + "/" + row;
  }
}
