package com.esri.android.map.ags;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.map.CallbackListener;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared set-up of the layer tests: the server stand-in, a map shown in an activity. */
public final class LayersTestSupport {
  public static final int W = 400, H = 400;

  private LayersTestSupport() {
  }

  public static String services() {
    return mapserver.MapServer.start() + "/arcgis/rest/services";
  }

  public static Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** A map in a new activity, shown at W x H, holding the layers. */
  public static MapView map(Layer... layers) {
    return show(new MapView(activity()), layers);
  }

  /** The map shown in its activity at W x H, holding the layers. */
  public static MapView show(MapView map, Layer... layers) {
    ((Activity) map.getContext()).setContentView(map, new ViewGroup.LayoutParams(W, H));
    for (Layer layer : layers) {
      map.addLayer(layer);
    }
    return map;
  }

  /** Runs the main looper, with short waits for the background threads, until done. */
  public static void waitUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The colour of the map's pixel at x, y, or 0 while no frame has been drawn. */
  public static int pixel(MapView map, int x, int y) {
    Bitmap b = map.getDrawingMapCache(0, 0, W, H);
    return b == null ? 0 : b.getPixel(x, y);
  }

  /** A callback that keeps the result or the error, for waitUntil to wait on. */
  public static final class Result<T> implements CallbackListener<T> {
    public final AtomicReference<Object> value = new AtomicReference<Object>();

    public void onCallback(T result) {
      value.set(result == null ? "null" : result);
    }

    public void onError(Throwable e) {
      value.set(e);
    }

    /** Waits for the answer and gives it back; an error fails the test. */
    @SuppressWarnings("unchecked")
    public T get() {
      waitUntil(() -> value.get() != null);
      if (value.get() instanceof Throwable) {
        throw new AssertionError((Throwable) value.get());
      }
      return "null".equals(value.get()) ? null : (T) value.get();
    }
  }
}
